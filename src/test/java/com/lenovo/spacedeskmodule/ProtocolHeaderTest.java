/*
 * Checks that a header whose bytes hold values outside the known enum ranges still decodes. Three
 * little-endian ints are written into the header's bytes. The type getter then falls back to its
 * MAX constant while the raw ordinal 99 stays readable, compression falls back to its MAX constant
 * and the JPEG subsampling to 4:2:0.
 */
package com.lenovo.spacedeskmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lenovo.spacedeskmodule.CONST.PROTOCOL_SPCDSK_SMPL_COMPRESSION_TYPE;
import com.lenovo.spacedeskmodule.CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE;
import com.lenovo.spacedeskmodule.CONST.TJSAMP;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** PROTOCOL_SPCDSK_SMPL_HEADER: values it has no enum constant for. */
public class ProtocolHeaderTest {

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
