/*
 * Handler for client WiFi hotspot connected in state 01 that only returns its follow-up state.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

public class SAFstmEvent_State01_OnClientWiFiHotspotConnected  extends SAFstmEventHandler {

    public SAFstmEvent_State01_OnClientWiFiHotspotConnected(SA_FSTM_STATE fstmState) {
        super(fstmState);
    }

    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        return super.OnEvent(fstmEventParameters);
    }
}
