package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 03: WiFi-Connect-Server: Client-WiFi-Hotspot connected
// Reacting on Event: Client-WiFi-Hotspot connected
// - Reconnect to the remote server, as in state 04
// ===============================================================================================
public class SAFstmEvent_State03_OnClientWiFiHotspotConnected extends SAFstmEvent_State04_OnServerDisconnected {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State03_OnClientWiFiHotspotConnected(SA_FSTM_STATE fstmState) {
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // The WLAN is back: the base disconnects what is left and connects again to the server
        // whose IP the connection kept. State 04 does not connect on entry from here.
        return super.OnEvent(fstmEventParameters);
    }
}
