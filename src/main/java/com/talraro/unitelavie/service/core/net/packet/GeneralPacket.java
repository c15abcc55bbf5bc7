/*
 * Uses the same layout as the data packet but is typed General: the Message constructor stores the
 * AESCrypto ciphertext of the message bytes and records its size in the header. getBody returns a
 * fresh decryption of that stored body, and the inherited toBytes writes the ciphertext unchanged.
 */
package com.talraro.unitelavie.service.core.net.packet;

import com.talraro.unitelavie.service.common.PacketType;
import com.talraro.unitelavie.service.core.protocol.Message;
import com.talraro.unitelavie.service.security.AESCrypto;

import java.nio.ByteBuffer;

public class GeneralPacket extends AbstractPacket {
    public GeneralPacket(PacketHeader header, byte[] body) {
        super(header);
        this.setBody(body);
    }

    public GeneralPacket(Message message) {
        super(PacketType.General, message.getMsgType());
        this.setBody(AESCrypto.encrypt(message.toBytes()));
    }

    @Override
    public byte[] getBody() {
        return AESCrypto.decrypt(super.getBody());
    }

    public static GeneralPacket parse(byte[] data) {
        if (data == null
                || data.length < PacketHeader.getLength()) {
            throw new IllegalArgumentException("Invalid data");
        }

        // The packet type byte is only checked for being defined, not for being General, so this
        // accepts a header of any defined packet type.
        PacketHeader header = PacketHeader.parse(data);

        if (header.getBodyLength() < 0
                || header.getBodyLength() > data.length - PacketHeader.getLength()) {
            throw new IllegalArgumentException("Invalid body length");
        }

        byte[] body = new byte[header.getBodyLength()];

        if (header.getBodyLength() > 0) {
            ByteBuffer bodyBuffer = ByteBuffer.wrap(body);
            bodyBuffer.clear();
            // Copies the declared number of body bytes starting right after the header; the flip
            // and get that follow leave body unchanged.
            bodyBuffer.put(data, PacketHeader.getLength(), header.getBodyLength());
            bodyBuffer.flip();
            bodyBuffer.get(body, 0, header.getBodyLength());
        }

        return new GeneralPacket(header, body);
    }
}
