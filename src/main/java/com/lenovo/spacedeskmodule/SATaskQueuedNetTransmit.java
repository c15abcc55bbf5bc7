/*
 * Sends one packet on a socket stream shared with the receiver. Initialize stores the buffer;
 * OnExecute sends its whole backing array, clears the stored packet and returns whether the send
 * succeeded.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

import java.nio.ByteBuffer;

public class SATaskQueuedNetTransmit implements PSTaskAsyncBase {

    private SANetSocketStream m_NetSocketStream = null;
    private ByteBuffer m_Packet = null;

    public SATaskQueuedNetTransmit(SANetSocketStream netSocketStream) {

        m_NetSocketStream = netSocketStream;
    }

    public void Initialize(ByteBuffer packet) {

        m_Packet = packet;
    }

    @Override
    public boolean OnExecute() {

        // A second run without a new Initialize returns false here, because the packet is cleared
        // after each send.
        if (m_Packet == null) {
            return (false);
        }

        final boolean isSendSuccess = m_NetSocketStream.Send(m_Packet.array());
        if (!isSendSuccess) {
            Log.e("SA_NETWORK_CONNECTION", "SATaskQueuedNetTransmit OnExecute() m_NetSocketStream.Send() false!");
        }

        final PROTOCOL_SPCDSK_SMPL_HEADER header = new PROTOCOL_SPCDSK_SMPL_HEADER();
        header.setByteArrayData(m_Packet.array());

        // Cleared even after a failed send, so a failed packet is not sent again.
        m_Packet = null;

        return (isSendSuccess);
    }
}
