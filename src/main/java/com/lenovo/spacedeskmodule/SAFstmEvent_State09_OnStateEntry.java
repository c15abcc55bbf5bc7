/*
 * Runs on entry into the fullscreen connected state. Its only step is to switch the activity into
 * fullscreen.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_EVENT;
import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 09: Connected - Fullscreen: Enter "Connected - Fullscreen"
// Reacting on Event: None, transition from another state
// - Show the display in immersive fullscreen
// ===============================================================================================
public class SAFstmEvent_State09_OnStateEntry extends SAFstmStateEntryHandler {
    
    // =======================================================================
    // FSTM (state entry) event handler
    // =======================================================================
    public void OnStateEntry(SAFstmEventParameters    fstmEventParameters,
                             SA_FSTM_STATE fstmState,
                             SA_FSTM_EVENT fstmEvent) {
        // The previous state and event are ignored, so fullscreen is turned on however this state
        // was reached; the state 09 handlers turn it off again with false.
        fstmEventParameters.m_ActivityDisplay.MvcViewFullscreenSetActive(true);
    }
}
