/*
 * Models the fixed-size header sent before each packet body and converts it to and from bytes. The
 * layout is version, platform, packet type and message type, one byte each, then a 4-byte body
 * length. toBytes always writes that length little-endian, while parse reads it in an order chosen
 * from the platform byte.
 */
package com.talraro.unitelavie.service.core.net.packet;

import com.talraro.unitelavie.service.common.PacketType;
import com.talraro.unitelavie.service.common.PlatformType;
import com.talraro.unitelavie.service.core.protocol.MessageType;
import com.talraro.unitelavie.utils.ByteConverter;

import java.nio.ByteBuffer;

public class PacketHeader {
    /**
     * These defaults also apply to every header built by parse, which does not copy version or
     * platform from its input.
     */
    private Byte version = 0x01;
    private PlatformType platformType = PlatformType.Windows;
    private Integer bodyLength = 0;
    private PacketType packetType;
    private MessageType messageType;

    public PacketHeader() {

    }

    public PacketHeader(PacketType packetType, MessageType messageType, Integer bodyLength) {
        this.packetType = packetType;
        this.messageType = messageType;
        this.bodyLength = bodyLength;
    }

    public Byte getVersion() {
        return this.version;
    }

    public void setVersion(Byte version) {
        this.version = version;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public PacketType getPacketType() {
        return packetType;
    }

    public void setPacketType(PacketType packetType) {
        this.packetType = packetType;
    }

    public Integer getBodyLength() {
        return this.bodyLength;
    }

    public void setBodyLength(Integer bodyLength) {
        this.bodyLength = bodyLength;
    }

    public void setSystemType(PlatformType platformType) {
        this.platformType = platformType;
    }

    public PlatformType getSystemType() {
        return this.platformType;
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[PacketHeader.getLength()];
        ByteBuffer buffer = ByteBuffer.allocate(PacketHeader.getLength());

        buffer.clear();
        buffer.put(this.version);
        buffer.put(this.platformType.toByte());
        buffer.put(this.packetType.toByte());
        buffer.put(this.messageType.toByte());
        // ByteBuffer writes ints big-endian by default, so reversing first stores the length
        // little-endian: 16 becomes the bytes 0x10 0x00 0x00 0x00.
        buffer.putInt(Integer.reverseBytes(this.bodyLength));
        buffer.flip();
        // getLength() must come to the eight bytes put above, or the put overflows or this get
        // underflows and throws.
        buffer.get(bytes, 0, PacketHeader.getLength());

        return bytes;
    }

    public static Integer getLength() {
        return MessageType.getLength() + 2 + PacketType.getLength() + 4;
    }

    public static PacketHeader parse(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("param error");
        }

        if (data.length < getLength()) {
            throw new IllegalArgumentException("The length of input should be {HeaderLength}");
        }

        if (!PlatformType.isDefine(data[1])) {
            throw new IllegalArgumentException("unknown platform type");
        }

        if (data[0] != 0x01) {
            throw new IllegalArgumentException("Unsupported version");
        }

        if (!PacketType.isDefine(data[2])) {
            throw new IllegalArgumentException("Invalid packet type");
        }

        if (!MessageType.isDefine(data[3])) {
            throw new IllegalArgumentException("Invalid message type");
        }

        // The order flag passed to ByteConverter is true only when the platform byte is Windows,
        // the default platform that toBytes writes.
        Boolean isLittleEndOrder = true;
        if (PlatformType.parse(data[1]) != PlatformType.Windows) {
            isLittleEndOrder = false;
        }

        Integer bodyLength = ByteConverter.toInteger(data, 4, isLittleEndOrder);

        return new PacketHeader(PacketType.parse(data[2]), MessageType.parse(data[3]), bodyLength);
    }
}
