/*
 * Handler for a failed client WiFi hotspot connection that does nothing but return the follow-up
 * state given at construction.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

public class SAFstmEvent_State0001_OnClientWiFiHotspotConnectionFailed extends SAFstmEventHandler {

    public SAFstmEvent_State0001_OnClientWiFiHotspotConnectionFailed(SA_FSTM_STATE fstmState) {
        super(fstmState);
    }

    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        return super.OnEvent(fstmEventParameters);
    }
}
