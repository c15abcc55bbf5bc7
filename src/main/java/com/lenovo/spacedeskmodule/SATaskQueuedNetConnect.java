/*
 * Connects the main receiver's socket stream to the given address on the main TCP port with the
 * given encryption, and reports the outcome through the receiver's server events. A failed connect
 * raises a disconnected event with reconnect true; success raises a connected event. Only the
 * stream is set up here, and the receiver loop reads from it afterwards.
 */
package com.lenovo.spacedeskmodule;

import com.talraro.unitelavie.performshare.Const;

public class SATaskQueuedNetConnect implements PSTaskAsyncBase {

    private String m_IpAddress = null;
    private SATaskLoopedNetReceiver m_TaskLoopedNetReceiver = null;
    private SANetEncryption m_NetEncryption = null;

    public SATaskQueuedNetConnect(
            String ipAddress,
            SATaskLoopedNetReceiver looped,
            SANetEncryption encryption) {

        m_IpAddress = ipAddress;
        m_TaskLoopedNetReceiver = looped;
        m_NetEncryption = encryption;
    }

    @Override
    public boolean OnExecute() {

        m_TaskLoopedNetReceiver.ConnectionGet().Initialize(m_IpAddress, Const.PROTOCOL_IP_PORT_TCP_MAIN_SERVER, m_NetEncryption);

        if (!m_TaskLoopedNetReceiver.ConnectionGet().Connect()) {
            m_TaskLoopedNetReceiver.ServerEventsGet().TriggerEventDisconnected(true);
            return false;
        }

        m_TaskLoopedNetReceiver.ServerEventsGet().TriggerEventConnected();

        return (true);
    }
}
