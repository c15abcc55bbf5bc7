/*
 * Holds one discovered or typed-in display server. It keeps the host info bytes, from which the
 * features and the name are read at fixed offsets, and an address kept outside them. Every read
 * wraps the array anew, so no buffer position is shared between calls. A typed-in name is cut to
 * fit its 256-byte field.
 */
package com.lenovo.spacedeskmodule;

import com.talraro.unitelavie.performshare.Const;

import java.io.Serializable;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A display server as discovery reports it: the 308-byte host info the server sends back, plus
 * the sender's IPv4 address, which is not part of those bytes. Hosts typed in by the user are
 * built from host name, port and address. Serializable, as it travels to SAActivityDisplay as an
 * intent extra.
 *
 * Byte layout (integers little-endian, text UTF-16LE ended by a 0 char):
 *   @0   u32 structure size (308)
 *   @4   u32 TCP port of the server
 *   @8   u32 feature bits 1 (pen: bits 0 and 1, audio: bit 3)
 *   @12  u32 server OS type
 *   @16  reserved up to 52
 *   @52  host name, 256 bytes (Const.MAX_HOSTNAME_LEN_IN_JAVA_BYTES)
 */
public class PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int OFFSET_SIZE = 0;
    private static final int OFFSET_PORT = 4;
    private static final int OFFSET_BITMAP_FEATURES_1 = 8;
    private static final int OFFSET_HOSTNAME = 52;

    private final byte[] m_Raw = new byte[Const.PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2_PACKET_SIZE];
    /**
     * Kept apart from the bytes; InetAddress is Serializable, so it goes along with the intent
     * extra.
     */
    private InetAddress m_IpAddress = null;

    /**
     * Takes a received reply. Bytes beyond 308 are ignored; a shorter reply leaves the rest 0.
     */
    public PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2(byte[] raw) {
        // Copies the reply, so later changes to raw do not reach this object. A 300-byte reply,
        // for example, leaves bytes 300 to 307 at 0.
        System.arraycopy(raw, 0, m_Raw, 0, Math.min(raw.length, m_Raw.length));
    }

    /**
     * A host known only by its address, for instance one typed in. Its feature bits are 0.
     */
    public PROTOCOL_V3DDK_DISCOVERY_HOST_INFO_2(String hostname, int port, String ipAddress) {
        SAUtilByteBuffer.setUnsignedInt(ByteBuffer.wrap(m_Raw), OFFSET_SIZE, m_Raw.length);
        SAUtilByteBuffer.setUnsignedInt(ByteBuffer.wrap(m_Raw), OFFSET_PORT, port);

        // At most 127 chars, so the closing 0 char always fits.
        String name = (hostname.length() < Const.MAX_HOSTNAME_LEN_IN_JAVA_BYTES / 2) ? hostname
                : hostname.substring(0, Const.MAX_HOSTNAME_LEN_IN_JAVA_BYTES / 2 - 1);
        SAUtilByteBuffer.setString(ByteBuffer.wrap(m_Raw, OFFSET_HOSTNAME, Const.MAX_HOSTNAME_LEN_IN_JAVA_BYTES), name);

        setIpAddress(ipAddress);
    }

    /**
     * The address of the host, or null while none is set or the text set was no IPv4 address.
     * Made from the bytes alone, so toString() gives "/a.b.c.d" and no name lookup happens.
     */
    public InetAddress getIpAddress() {
        return m_IpAddress;
    }

    /**
     * Takes dotted IPv4 text; anything else clears the address.
     */
    public void setIpAddress(String ipAddress) {
        m_IpAddress = null;
        if (ipAddress == null)
            return;

        // With limit -1, trailing empty parts are kept, so "1.2.3." splits into four parts instead
        // of three.
        String[] parts = ipAddress.trim().split("\\.", -1);
        if (parts.length != 4)
            return;

        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            Integer part = SAUtil.tryParseInt(parts[i]);
            if (part == null || part < 0 || part > 255 || parts[i].length() > 3)
                return;
            address[i] = (byte) (int) part;
        }

        try {
            m_IpAddress = InetAddress.getByAddress(address);
        } catch (Exception e) {
            m_IpAddress = null;
        }
    }

    public String getHostname() {
        int end = OFFSET_HOSTNAME;
        int limit = OFFSET_HOSTNAME + Const.MAX_HOSTNAME_LEN_IN_JAVA_BYTES;
        // Steps through 2-byte chars from offset 52 and stops at the first 0 char or at 308, the
        // field's end; end + 1 < limit keeps both bytes of a char in range. For example, "PC" as
        // 50 00 43 00 00 00 stops at 56 and gives "PC". A name without a 0 char gives all 128
        // chars.
        while (end + 1 < limit && (m_Raw[end] != 0 || m_Raw[end + 1] != 0))
            end += 2;
        return new String(m_Raw, OFFSET_HOSTNAME, end - OFFSET_HOSTNAME, StandardCharsets.UTF_16LE);
    }

    /**
     * The host name for the server list; a host without one shows its address.
     */
    public String getUiListViewHostName() {
        String hostname = getHostname();
        if (!hostname.isEmpty() || m_IpAddress == null)
            return hostname;
        return m_IpAddress.getHostAddress();
    }

    public long getSpacedeskBitmapFeatures1() {
        // Read as unsigned into a long, so a set bit 31 gives a large positive value; 11, for
        // example, sets bits 0, 1 and 3.
        return SAUtilByteBuffer.getUnsignedInt(ByteBuffer.wrap(m_Raw), OFFSET_BITMAP_FEATURES_1);
    }
}
