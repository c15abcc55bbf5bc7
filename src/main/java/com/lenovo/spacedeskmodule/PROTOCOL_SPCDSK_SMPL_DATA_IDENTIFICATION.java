/*
 * Builds the fixed-size data block sent after an identification header, with the GUID text written
 * at its start.
 */
package com.lenovo.spacedeskmodule;

import com.talraro.unitelavie.performshare.Const;

import java.nio.ByteBuffer;

/**
 * The 334 bytes that follow an identification header. They carry the client's instance GUID, as
 * UTF-16LE text ended by a 0 char in the first 80 bytes; the rest stays 0.
 */
public class PROTOCOL_SPCDSK_SMPL_DATA_IDENTIFICATION {

    private static final int OFFSET_INSTANCE_GUID = 0;
    private static final int COUNT_BYTE_INSTANCE_GUID = 80;

    private final byte[] m_Raw = new byte[Const.SMPL_DATA_SIZE];

    public PROTOCOL_SPCDSK_SMPL_DATA_IDENTIFICATION(String instanceGuid) {
        // "{" + UUID + "}" is 38 chars; longer text is cut so the closing 0 char fits.
        String guid = (instanceGuid.length() < COUNT_BYTE_INSTANCE_GUID / 2) ? instanceGuid
                : instanceGuid.substring(0, COUNT_BYTE_INSTANCE_GUID / 2 - 1);
        // Worked: 38 chars stay whole, 76 bytes plus the 2-byte end; 45 chars are cut to 39, 78
        // bytes plus the end, exactly the 80-byte window wrapped here.
        SAUtilByteBuffer.setString(ByteBuffer.wrap(m_Raw, OFFSET_INSTANCE_GUID, COUNT_BYTE_INSTANCE_GUID), guid);
    }

    /**
     * Returns the live array, not a copy.
     */
    public byte[] getByteArrayData() {
        return m_Raw;
    }
}
