/*
 * Holds a packet's header and raw body and serializes them as the header bytes followed by the
 * body bytes. Constructors choose or build the header, and setBody keeps the header's body length
 * equal to the body's size. toBytes sizes its output from that stored length, so the body should
 * go through setBody before serializing.
 */
package com.talraro.unitelavie.service.core.net.packet;

import com.talraro.unitelavie.service.common.PacketType;
import com.talraro.unitelavie.service.core.protocol.MessageType;

import java.nio.ByteBuffer;

public abstract class AbstractPacket implements Packet {
    /**
     * Kept by reference, so setBody also changes the length in a header object the caller passed
     * in.
     */
    private PacketHeader header;
    private byte[] body;

    public AbstractPacket(PacketHeader header) {
        this.header = header;
    }

    public AbstractPacket(PacketType packetType, MessageType messageType) {
        this(packetType, messageType, 0);
    }

    public AbstractPacket(PacketType packetType, MessageType messageType, Integer bodyLength) {
        PacketHeader header = new PacketHeader();
        header.setPacketType(packetType);
        header.setBodyLength(bodyLength);
        header.setMessageType(messageType);

        this.header = header;
    }

    @Override
    public PacketHeader getHeader() {
        return this.header;
    }

    public void setHeader(PacketHeader header) {
        this.header = header;
    }

    @Override
    public byte[] getBody() {
        return this.body;
    }

    /**
     * The body must not be null while a header is present, because its length is read here.
     */
    public void setBody(byte[] body) {
        this.body = body;

        if (this.header != null) {
            this.header.setBodyLength(body.length);
        }
    }

    public Integer getBodyLength() {
        return this.getHeader().getBodyLength();
    }

    @Override
    public byte[] toBytes() {
        if (this.getHeader() == null) {
            return null;
        }

        // For a HeartbeatPacket the length is 0 and the body is null, so the output is just the
        // header bytes.
        int packageLength = PacketHeader.getLength() + this.getBodyLength();
        byte[] bytes = new byte[packageLength];
        ByteBuffer buffer = ByteBuffer.allocate(packageLength);
        buffer.clear();
        buffer.put(this.getHeader().toBytes());

        if (this.body != null) {
            buffer.put(this.body);
        }

        buffer.flip();
        buffer.get(bytes, 0, packageLength);

        return bytes;
    }

    public static int getPackageHeaderLength() {
        return 4;
    }

}
