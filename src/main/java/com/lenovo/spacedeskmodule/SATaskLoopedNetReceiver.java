/*
 * Runs a looped receive task that reads one framed packet per pass from its socket stream, checks
 * the header and routes the packet to the server-events object by header type. A fixed-size header
 * is read first, and its byte count decides whether a data block follows, which keeps header and
 * payload in step on the stream. OnEntry clears the exit flag, OnExecute repeats until a receive
 * or a check fails, and OnExit disconnects and reports a disconnect only when RequestExit was not
 * the cause. The same socket stream is handed out through ConnectionGet for connecting and to each
 * transmit task made by TaskNetTransmitCreate.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

import com.lenovo.spacedeskmodule.CONST.PROTOCOL_SPCDSK_SMPL_COMPRESSION_TYPE;
import com.lenovo.spacedeskmodule.CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE;
import com.lenovo.spacedeskmodule.CONST.SPCDSK_NET_PROTOCOL_SMPL_PING_OPTION;
import com.lenovo.spacedeskmodule.CONST.TJSAMP;
import com.talraro.unitelavie.performshare.Const;

import java.util.concurrent.atomic.AtomicBoolean;

public class SATaskLoopedNetReceiver implements PSTaskAsyncLooped {

    private SANetClient m_NetClient = null;
    private SAServerEvents m_ServerEvents = null;
    private SANetSocketStream m_NetSocketStream = null;
    /**
     * Set by RequestExit, possibly from another thread; OnExit reads it to tell a requested stop
     * from a lost connection.
     */
    private AtomicBoolean m_IsExitRequested = new AtomicBoolean(false);
    /**
     * Passed with the disconnect event from OnExit; it stays true unless SetHasToReconnect changes
     * it.
     */
    private boolean m_HasToReconnect = true;

    public SATaskLoopedNetReceiver (final SAServerEvents serverEvents, final SANetClient netClient) {

        m_ServerEvents = serverEvents;
        m_NetSocketStream = new SANetSocketStream();
        m_NetClient = netClient;
    }

    SANetSocketStream ConnectionGet() {
        return m_NetSocketStream;
    }

    SAServerEvents ServerEventsGet() {
        return m_ServerEvents;
    }

    /**
     * Every transmit task shares this receiver's socket stream, so sends and receives use one
     * connection.
     */
    SATaskQueuedNetTransmit TaskNetTransmitCreate() {
        return (new SATaskQueuedNetTransmit(m_NetSocketStream));
    }

    @Override
    public boolean OnEntry() {

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        // Cleared on each entry, so a task run again after an earlier RequestExit still reports a
        // later lost connection.
        m_IsExitRequested.set(false);

        return true;
    }

    @Override
    public void OnExit() {

        // Disconnect and undo anything that was done on connected.

        m_NetSocketStream.Disconnect();

        // After RequestExit no event fires; otherwise the stored reconnect flag goes with the
        // disconnect event.
        if (!m_IsExitRequested.get()) {
            m_ServerEvents.TriggerEventDisconnected(m_HasToReconnect);
        }
    }

    @Override
    public void RequestExit() {

        m_IsExitRequested.set(true);
        // Disconnects at once instead of waiting for the loop; OnExit disconnects again when the
        // loop ends.
        m_NetSocketStream.Disconnect();
    }

    @Override
    public boolean OnExecute()
    {
        final PROTOCOL_V3DDK_SMPL_BUFFER currentPacket = new PROTOCOL_V3DDK_SMPL_BUFFER();

        // Returning false ends the loop; the packet's data reference is dropped first.
        if (!_receiveSpacedeskPacket(currentPacket)) {
            currentPacket.setData(null);
            return false;
        }

        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE headerType = currentPacket.getHeader().getHeaderType();

        // Visibility and suspend packets carry all their content in the header, so only the header
        // is passed on.
        if (PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_VISIBILITY.equals(headerType) ||
                PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_POWER_SUSPEND_HIBERNATE.equals(headerType) ) {

            m_ServerEvents.TriggerEventPacketReceivedHeaderOnly(currentPacket.getHeader());
        } else if (PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_FRAMEBUFFER.equals(headerType) ||
                PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_CURSOR_POSITION.equals(headerType) ||
                PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_CURSOR_BITMAP.equals(headerType) ) {

            m_ServerEvents.TriggerEventPacketReceivedData(currentPacket);
        } else if (PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_PING.equals(headerType)) {

            m_ServerEvents.TriggerEventPacketReceivedPing();

            // Only an echo request gets a reply, and the reply goes out through the net client
            // rather than straight to the stream.
            if (currentPacket.getHeader().getPingOption() == SPCDSK_NET_PROTOCOL_SMPL_PING_OPTION.SPCDSK_NET_PROTOCOL_SMPL_PING_OPTION_ECHO_REQUEST.ordinal()) {

               m_NetClient.Transmit(SANetProtocol.getInstance().PingEchoReplyPacketCreate());
            }
        } else if (PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_DISCONNECT.equals(headerType)) {

            // A disconnect sent by the server is reported with reconnect false, yet the method
            // still returns true, so it does not end the loop itself.
            m_ServerEvents.TriggerEventDisconnected(false);
        }

        return true;
    }

    /**
     * Reads exactly one header's worth of bytes, then exactly the data count that header
     * announces. For example, a framebuffer header announcing 5000 bytes leads to a second receive
     * into a 5000-byte array, while a count of 0 or less leaves the packet's data unset.
     */
    private boolean _receiveSpacedeskPacket(PROTOCOL_V3DDK_SMPL_BUFFER packet) {

        final byte[] headerBytes = new byte[Const.SMPL_HEADER_SIZE];

        if (!m_NetSocketStream.Receive(headerBytes)) {
            return (false);
        }

        packet.getHeader().setByteArrayData(headerBytes);

        if (!_validatePacket(packet.getHeader())) {
            Log.e("SA_NETWORK_DISPLAY", "validate Packet failed!");
            // The stream cannot be followed past a refused header, so the connection ends.
            return (false);
        }

        final int countbyteDataFollowingHeader = packet.getHeader().getCountbyteDataFollowingHeader();

        if (0 < countbyteDataFollowingHeader) {

            final byte[] data;

            // The size comes from the wire, so catching OutOfMemoryError turns an oversized count
            // into a failed receive instead of a crash.
            try {
                data = new byte[countbyteDataFollowingHeader];
            } catch (OutOfMemoryError e) {
                Log.e("SA_NETWORK_DISPLAY", "Cannot allocate packet data of size " + countbyteDataFollowingHeader);
                return (false);
            }

            if (!m_NetSocketStream.Receive(data)) {
                return (false);
            }

            packet.setData(data);
        }

        return (true);
    }

    /**
     * Runs the checks in order and returns false at the first failure. The header type must lie
     * from IDENTIFICATION up to but not including MAX, and only FRAMEBUFFER and CURSOR_BITMAP
     * headers may announce following data.
     */
    private boolean _validatePacket(PROTOCOL_SPCDSK_SMPL_HEADER header) {

        final PROTOCOL_SPCDSK_SMPL_HEADER_TYPE headerType = header.getHeaderType();

        // Enum compareTo follows declaration order, so this rejects types declared before
        // IDENTIFICATION and MAX or anything after it.
        if (PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_IDENTIFICATION.compareTo(headerType) > 0 ||
                PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_MAX.compareTo(headerType) < 0 ||
                PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_MAX.compareTo(headerType) == 0) {

            Log.e("SA_NETWORK_DISPLAY", "Invalid header type! " + header.getHeaderTypeOrdinal());
            return (false);
        }

        if (0 < header.getCountbyteDataFollowingHeader()) {

            if (!PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_FRAMEBUFFER.equals(headerType) &&
                    !PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_CURSOR_BITMAP.equals(headerType)) {

                Log.d("SA_NETWORK_DISPLAY", "Additional data is not allowed for Header type: " + headerType);
                return (false);
            }
        }

        if (PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_VISIBILITY.equals(headerType)) {

            // Visibility must be exactly 0 or 1.
            if ((header.getVisibility() < 0) || (1 < header.getVisibility())) {
                Log.e("SA_NETWORK_DISPLAY", "Invalid Visibility parameters IsVisible:" + header.getVisibility());
                return (false);
            }
        }

        if (PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_FRAMEBUFFER.equals(headerType)) {

            // The update rectangle may be no taller or wider than the framebuffer; for example,
            // top 100 and bottom 900 give 800, which is rejected when the framebuffer height is
            // 768.
            if ((header.getUpdateRectBottom() - header.getUpdateRectTop()) > header.getFrameBufferHeight() ||
                    (header.getUpdateRectRight() - header.getUpdateRectLeft()) > header.getFrameBufferWidth()) {

                Log.e("SA_NETWORK_DISPLAY", "Invalid PartialUpdateRect!");
                return (false);
            }

            if (0 >= header.getFrameBufferPitch()) {
                Log.e("SA_NETWORK_DISPLAY", "Invalid PitchInBytes!" + header.getFrameBufferPitch());
                return (false);
            }

            // The compression type must lie from COMPRESSION_OFF through SMPL_MAX inclusive, by
            // declaration order.
            if (PROTOCOL_SPCDSK_SMPL_COMPRESSION_TYPE.PROTOCOL_SPCDSK_SMPL_COMPRESSION_OFF.compareTo(header.getCompressionType()) > 0 ||
                    PROTOCOL_SPCDSK_SMPL_COMPRESSION_TYPE.PROTOCOL_SPCDSK_SMPL_MAX.compareTo(header.getCompressionType()) < 0) {
                Log.e("SA_NETWORK_DISPLAY", "Invalid Compression Type:" + header.getCompressionType());
                return (false);
            }

            if (PROTOCOL_SPCDSK_SMPL_COMPRESSION_TYPE.PROTOCOL_SPCDSK_SMPL_COMPRESSION_MJPEG_D1_00.equals(header.getCompressionType()) ||
                    PROTOCOL_SPCDSK_SMPL_COMPRESSION_TYPE.PROTOCOL_SPCDSK_SMPL_COMPRESSION_MJPEG_D2_00.equals(header.getCompressionType())) {

                // For the MJPEG types, quality must be 1 to 100, subsampling must not come before
                // TJSAMP_444, and the fragment info must be 0 or 1.
                if ((0 >= header.getJpegQuality() || 100 < header.getJpegQuality()) ||
                        TJSAMP.TJSAMP_444.compareTo(header.getJpegSubsampling()) > 0) {

                    Log.e("SA_NETWORK_DISPLAY", "Invalid Compression Info!");
                    return (false);
                }

                if (0 > header.getFragmentInfo() || 1 < header.getFragmentInfo()) {
                    Log.e("SA_NETWORK_DISPLAY", "Invalid Fragment Info:" + header.getFragmentInfo());
                    return (false);
                }
            }
        }

        return (true);
    }

    /**
     * Sets the flag that OnExit later reports with the disconnect event.
     */
    void SetHasToReconnect(boolean hasToReconnect) {
        this.m_HasToReconnect = hasToReconnect;
    }

}
