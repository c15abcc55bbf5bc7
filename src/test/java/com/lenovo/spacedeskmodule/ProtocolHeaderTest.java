package com.lenovo.spacedeskmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lenovo.spacedeskmodule.CONST.PROTOCOL_SPCDSK_SMPL_COMPRESSION_TYPE;
import com.lenovo.spacedeskmodule.CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE;
import com.lenovo.spacedeskmodule.CONST.TJSAMP;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** PROTOCOL_SPCDSK_SMPL_HEADER: 128 bytes, little-endian, enums as their ordinals. */
public class ProtocolHeaderTest {

    @Test
    public void theClientsHeaderIsBuiltAtItsOffsetsAndAServersHeaderIsReadBack() {
        PROTOCOL_SPCDSK_SMPL_HEADER header = new PROTOCOL_SPCDSK_SMPL_HEADER();
        ByteBuffer bytes = ByteBuffer.wrap(header.getByteArrayData()).order(ByteOrder.LITTLE_ENDIAN);
        header.setHeaderType(PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_IDENTIFICATION);
        header.setCountbyteDataFollowingHeader(334);
        header.setOSType(CONST.PROTOCOL_SPCDSK_SMPL_OS_TYPE.PROTOCOL_SPCDSK_SMPL_OS_TYPE_ANDROID);
        header.setCompressionTypeDesired(PROTOCOL_SPCDSK_SMPL_COMPRESSION_TYPE.PROTOCOL_SPCDSK_SMPL_COMPRESSION_MJPEG_D1_00);
        header.setSubsampling(TJSAMP.TJSAMP_422);
        header.setFrameRateLimitation((short) 30);
        header.setResolutionX(new int[]{2340, 1280, 0, 0, 0, 0, 0, 0, 0});
        assertEquals(128, bytes.capacity());
        assertEquals(0, bytes.getInt(0));
        assertEquals(334, bytes.getInt(4));
        assertEquals(3, bytes.getInt(20));
        assertEquals(3, bytes.getInt(24));
        assertEquals(1, bytes.getInt(28));
        assertEquals(30, bytes.getShort(44));
        assertEquals(1280, bytes.getInt(56));

        byte[] fromServer = new byte[128];
        ByteBuffer.wrap(fromServer).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0, 2).putInt(4, 5000).putInt(8, 1920).putInt(12, 1080).putInt(36, 1080)
                .putInt(40, 3).putInt(44, 0).putInt(48, 70).putInt(64, 1);
        header.setByteArrayData(fromServer);
        assertSame(PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_FRAMEBUFFER, header.getHeaderType());
        assertEquals(5000, header.getCountbyteDataFollowingHeader());
        assertEquals(1920, header.getFrameBufferWidth());
        assertEquals(1080, header.getFrameBufferHeight());
        assertEquals(1080, header.getUpdateRectBottom());
        assertSame(PROTOCOL_SPCDSK_SMPL_COMPRESSION_TYPE.PROTOCOL_SPCDSK_SMPL_COMPRESSION_MJPEG_D1_00, header.getCompressionType());
        assertSame(TJSAMP.TJSAMP_444, header.getJpegSubsampling());
        assertEquals(70, header.getJpegQuality());
        assertEquals(1, header.getFragmentInfo());
    }

    @Test
    public void unknownValuesFoldToMaxMaxAnd420() {
        PROTOCOL_SPCDSK_SMPL_HEADER header = new PROTOCOL_SPCDSK_SMPL_HEADER();
        ByteBuffer.wrap(header.getByteArrayData()).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0, 99).putInt(40, -1).putInt(44, 42);
        assertSame(PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_MAX, header.getHeaderType());
        assertEquals(99, header.getHeaderTypeOrdinal());
        assertSame(PROTOCOL_SPCDSK_SMPL_COMPRESSION_TYPE.PROTOCOL_SPCDSK_SMPL_MAX, header.getCompressionType());
        assertSame(TJSAMP.TJSAMP_420, header.getJpegSubsampling());
    }
}
