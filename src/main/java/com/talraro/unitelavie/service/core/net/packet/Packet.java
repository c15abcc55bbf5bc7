/*
 * Contract for every packet: its header, its body and its full wire bytes.
 */
package com.talraro.unitelavie.service.core.net.packet;

public interface Packet {
    PacketHeader getHeader();

    byte[] getBody();

    byte[] toBytes();
}
