/*
 * Builds a heartbeat packet with the Ignore message type, no body and a zero body length, so
 * toBytes emits only the header.
 */
package com.talraro.unitelavie.service.core.net.packet;

import com.talraro.unitelavie.service.common.PacketType;
import com.talraro.unitelavie.service.core.protocol.MessageType;

public class HeartbeatPacket extends AbstractPacket {
    public HeartbeatPacket() {
        super(PacketType.HeartBeat, MessageType.Ignore);
    }
}
