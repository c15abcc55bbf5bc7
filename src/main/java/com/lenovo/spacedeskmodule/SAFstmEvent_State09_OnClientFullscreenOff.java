/*
 * Handles "client fullscreen off" in state 09. It leaves fullscreen and lets the base handler
 * decide the follow-up state.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 09: Connected - Fullscreen: Client fullscreen off
// Reacting on Event: Client fullscreen off
// - Leave fullscreen
// ===============================================================================================
public class SAFstmEvent_State09_OnClientFullscreenOff extends SAFstmEventHandler {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State09_OnClientFullscreenOff(SA_FSTM_STATE fstmState) {
        // The state is passed on unchanged to the base class; there are no other fields.
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // Passing false is the counterpart of the true set on entry into state 09.
        fstmEventParameters.m_ActivityDisplay.MvcViewFullscreenSetActive(false);

        // The base handler, not this one, chooses the next state.
        return super.OnEvent(fstmEventParameters);
    }
}
