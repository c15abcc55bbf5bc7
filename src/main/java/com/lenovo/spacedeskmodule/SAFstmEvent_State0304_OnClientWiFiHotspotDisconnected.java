/*
 * Handler for a lost client WiFi hotspot connection that leaves the network client alone and only
 * returns the follow-up state.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 03, 04: Client-WiFi-Hotspot disconnected
// Reacting on Event: Client-WiFi-Hotspot disconnected
// ===============================================================================================
public class SAFstmEvent_State0304_OnClientWiFiHotspotDisconnected extends SAFstmEventHandler {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State0304_OnClientWiFiHotspotDisconnected(SA_FSTM_STATE fstmState) {
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // The base call logs and hands back the stored state; no disconnect is sent here, unlike
        // in the menu disconnect handler.
        return super.OnEvent(fstmEventParameters);
    }
}
