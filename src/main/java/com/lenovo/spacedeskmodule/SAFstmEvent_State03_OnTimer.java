/*
 * Timer handler for state 03 that takes no action and returns the state it was built with, so each
 * timer event in that state leads to the same follow-up state.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 03: WiFi-Connect-Server: Timer
// Reacting on Event: Timer
// ===============================================================================================
public class SAFstmEvent_State03_OnTimer extends SAFstmEventHandler {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State03_OnTimer(SA_FSTM_STATE fstmState) {
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // Only logs; there is no retry or timeout logic here.
        return super.OnEvent(fstmEventParameters);
    }
}
