package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 03: WiFi-Connect-Server: Client-WiFi-Hotspot connected
// Reacting on Event: Client-WiFi-Hotspot connected
// ===============================================================================================
public class SAFstmEvent_State03_OnClientWiFiHotspotConnected extends SAFstmEventHandler {
    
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
        // Nothing is done here. The transition is defined only by the follow-up state given at
        // construction, which the base returns and logs.
        return super.OnEvent(fstmEventParameters);
    }
}
