package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 00: Disconnected: MenuItem "Auto Connect": Connect to the host provided with the item data
// Reacting on Event: MenuItem "Auto Connect"
// ===============================================================================================
public class SAFstmEvent_State00_OnMenuAutoConnectServer extends SAFstmEventHandler {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State00_OnMenuAutoConnectServer(SA_FSTM_STATE fstmState) {
        super(fstmState);
    }

    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // The event parameter must be a String. Any other type throws ClassCastException.
        String ipAddress = (String)fstmEventParameters.m_ParamEventSpecific;
        
        // Connect to stored server
        fstmEventParameters.m_NetClient.Connect(ipAddress);
        // The audio channel goes to the same address, only when audio is enabled and always after
        // the main connect.
        if(fstmEventParameters.m_NetClient.AudioEnableGet()) {
            fstmEventParameters.m_NetClient.AudioConnect(ipAddress);
        }
        
        // The follow-up state is returned once both connect calls have been issued.
        return super.OnEvent(fstmEventParameters);
    }
}
