/*
 * Carries an encrypted message as a Data packet: the Message constructor encrypts the message
 * bytes with AESCrypto and stores the ciphertext, whose size becomes the header's body length.
 * parse rebuilds a packet from received bytes without decrypting them. getBody decrypts the stored
 * body on every call, while the inherited toBytes sends the stored ciphertext.
 */
package com.talraro.unitelavie.service.core.net.packet;

import com.talraro.unitelavie.service.common.PacketType;
import com.talraro.unitelavie.service.core.protocol.Message;
import com.talraro.unitelavie.service.security.AESCrypto;

import java.nio.ByteBuffer;

public class DataPacket extends AbstractPacket {
    public DataPacket(PacketHeader header, byte[] body) {
        super(header);
        this.setBody(body);
    }

    public DataPacket(Message message) {
        super(PacketType.Data, message.getMsgType());
        this.setBody(AESCrypto.encrypt(message.toBytes()));
    }

    @Override
    public byte[] getBody() {
        return AESCrypto.decrypt(super.getBody());
    }

    public static DataPacket parse(byte[] data) {
        if (data == null
                || data.length < PacketHeader.getLength()) {
            throw new IllegalArgumentException("Invalid data");
        }

        PacketHeader header = PacketHeader.parse(data);

        // Bytes after the declared body are ignored: with a declared length of 16 and 20 bytes
        // after the header, the last 4 are dropped, while fewer than 16 raises here.
        if (header.getBodyLength() < 0
                || header.getBodyLength() > data.length - PacketHeader.getLength()) {
            throw new IllegalArgumentException("Invalid body length");
        }

        byte[] body = new byte[header.getBodyLength()];

        if (header.getBodyLength() > 0) {
            ByteBuffer bodyBuffer = ByteBuffer.wrap(body);
            bodyBuffer.clear();
            bodyBuffer.put(data, PacketHeader.getLength(), header.getBodyLength());
            bodyBuffer.flip();
            bodyBuffer.get(body, 0, header.getBodyLength());
        }

        return new DataPacket(header, body);
    }
}
