package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_EVENT;
import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 03: WiFi-Connect-Server: Enter "WiFi-Connect-Server"
// Reacting on Event: None, transition from another state
// ===============================================================================================
public class SAFstmEvent_State03_OnStateEntry extends SAFstmStateEntryHandler {
    
    // =======================================================================
    // FSTM (state entry) event handler
    // =======================================================================
    public void OnStateEntry(SAFstmEventParameters    fstmEventParameters,
                             SA_FSTM_STATE fstmState,
                             SA_FSTM_EVENT fstmEvent)
    {
    }
}
