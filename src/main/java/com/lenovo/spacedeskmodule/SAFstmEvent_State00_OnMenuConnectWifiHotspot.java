/*
 * WiFi hotspot connect menu handler for state 00 with no side effects; it returns the follow-up
 * state it was built with.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
//FSTM: State 00: Disconnected: MenuItem "Connect WifiHotspot"
//Reacting on Event: MenuItem "Connect WifiHotspot"
//================================================================================================
public class SAFstmEvent_State00_OnMenuConnectWifiHotspot extends SAFstmEventHandler
{

    public SAFstmEvent_State00_OnMenuConnectWifiHotspot(SA_FSTM_STATE fstmState)
    {
        super(fstmState);
    }

    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters)
    {
        // Only logs and returns the stored state.
        return super.OnEvent(fstmEventParameters);
    }
}
