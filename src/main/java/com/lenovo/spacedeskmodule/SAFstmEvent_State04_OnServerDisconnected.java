package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 04: Connecting-WiFi-Server: Server disconnected
// Reacting on Event: Server disconnected
// - Disconnect network clients
// - Reconnect to the remote server
// ===============================================================================================
public class SAFstmEvent_State04_OnServerDisconnected extends SAFstmEventHandler {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State04_OnServerDisconnected(SA_FSTM_STATE fstmState) {
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // Disconnect from network server
        fstmEventParameters.m_NetClient.Disconnect(true);
        if(fstmEventParameters.m_NetClient.AudioEnableGet()) {
            fstmEventParameters.m_NetClient.TransmitDisconnectAudio();
        }

        // The remote IP is read after Disconnect(true). Reconnecting to the same server relies on
        // IpAddressRemoteGet still returning it.
        String ipAddress = fstmEventParameters.m_NetClient.IpAddressRemoteGet();
        
        // going to retrigger a connection.
        // Reconnects the main channel, then audio when enabled. This is the same order as the menu
        // connect handlers.
        fstmEventParameters.m_NetClient.Connect(ipAddress);
        if(fstmEventParameters.m_NetClient.AudioEnableGet()) {
            fstmEventParameters.m_NetClient.AudioConnect(ipAddress);
        }

        return super.OnEvent(fstmEventParameters);
    }
}
