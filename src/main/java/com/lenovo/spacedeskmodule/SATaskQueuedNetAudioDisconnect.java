/*
 * Ends the audio connection by sending a disconnect packet on the audio receiver's stream and only
 * then asking the looped task to exit, so the packet goes out first; exit is requested whatever
 * Send returns.
 */
package com.lenovo.spacedeskmodule;

import java.nio.ByteBuffer;

class SATaskQueuedNetAudioDisconnect implements PSTaskAsyncBase {

    private final SATaskLoopedNetAudioReceiverRenderer m_TaskLoopedNetAudioReceiverRenderer;

    public SATaskQueuedNetAudioDisconnect(SATaskLoopedNetAudioReceiverRenderer looped) {

        m_TaskLoopedNetAudioReceiverRenderer = looped;
    }

    @Override
    public boolean OnExecute() {

        final ByteBuffer buffer = SANetProtocol.getInstance().DisconnectPacketCreate();
        m_TaskLoopedNetAudioReceiverRenderer.ConnectionGet().Send(buffer.array());
        m_TaskLoopedNetAudioReceiverRenderer.RequestExit();

        return (true);
    }
}
