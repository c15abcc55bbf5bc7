package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 02: Connecting-Server: Server connected (and capabilities exchanged)
// Reacting on Event: Server connected (and capabilities exchanged)
// - Start image decoding and streaming
// ===============================================================================================
public class SAFstmEvent_State0204_OnServerConnected extends SAFstmEventHandler {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State0204_OnServerConnected(SA_FSTM_STATE fstmState) {
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // Start decoding and streaming
        fstmEventParameters.m_NetClient.Start(true);
        
        // Streaming is started before the follow-up state is returned.
        return super.OnEvent(fstmEventParameters);
    }
}
