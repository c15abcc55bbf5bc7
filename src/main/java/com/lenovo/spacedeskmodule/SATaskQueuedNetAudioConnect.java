/*
 * Opens the audio connection for the looped audio receiver task: it initializes that task's socket
 * stream with the given address, the main TCP port and the given encryption, connects, sends an
 * audio-connect packet, and then starts audio on the client. A failed connect or send raises an
 * audio-disconnected event and returns before audio is started.
 */
package com.lenovo.spacedeskmodule;

import com.talraro.unitelavie.performshare.Const;

import java.nio.ByteBuffer;

class SATaskQueuedNetAudioConnect implements PSTaskAsyncBase {

    private final String m_IpAddress;
    private final boolean m_bQosEnabled;
    private final SATaskLoopedNetAudioReceiverRenderer m_TaskLoopedNetAudioReceiverRenderer;
    private final SANetEncryption m_NetEncryption;

    public  SATaskQueuedNetAudioConnect(String ipAddress,
                                        boolean isQosEnabled,
                                        SATaskLoopedNetAudioReceiverRenderer looped,
                                        SANetEncryption encryption) {

        m_IpAddress = ipAddress;
        m_bQosEnabled = isQosEnabled;
        m_TaskLoopedNetAudioReceiverRenderer = looped;
        m_NetEncryption = encryption;
    }

    @Override
    public boolean OnExecute() {

        m_TaskLoopedNetAudioReceiverRenderer.ConnectionGet().Initialize(
                m_IpAddress,
                Const.PROTOCOL_IP_PORT_TCP_MAIN_SERVER,
                m_NetEncryption);

        if (!m_TaskLoopedNetAudioReceiverRenderer.ConnectionGet().Connect()) {

            m_TaskLoopedNetAudioReceiverRenderer.ServerEventsGet().TriggerEventAudioDisconnected();
            return (false);
        }

        // Send gets the buffer's whole backing array, whatever its position or limit.
        final ByteBuffer buffer = SANetProtocol.getInstance().AudioConnectPacketCreate();

        if (!m_TaskLoopedNetAudioReceiverRenderer.ConnectionGet().Send(buffer.array())) {
            m_TaskLoopedNetAudioReceiverRenderer.ServerEventsGet().TriggerEventAudioDisconnected();
            return (false);
        }

        // Audio starts only after the connect packet has gone out.
        m_TaskLoopedNetAudioReceiverRenderer.ClientGet().AudioStart();

        return (false);
    }
}
