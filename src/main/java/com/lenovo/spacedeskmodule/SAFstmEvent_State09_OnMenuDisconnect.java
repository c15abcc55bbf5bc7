/*
 * Handles the "Disconnect" menu item in fullscreen. It leaves fullscreen first, then runs the
 * disconnect handler shared by states 03, 04, 05, 06 and 09.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 09: Connected - Fullscreen: MenuItem "Disconnect"
// Reacting on Event: MenuItem "Disconnect"
// - Leave fullscreen, then as in states 05 and 06
// ===============================================================================================
public class SAFstmEvent_State09_OnMenuDisconnect extends SAFstmEvent_State0304050609_OnMenuDisconnect {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State09_OnMenuDisconnect(SA_FSTM_STATE fstmState) {
        // The state is handed to the shared disconnect handler.
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // Fullscreen is turned off ahead of the shared disconnect steps, so they run with the
        // normal view.
        fstmEventParameters.m_ActivityDisplay.MvcViewFullscreenSetActive(false);

        // The disconnect itself and the next state are both left to the parent handler.
        return super.OnEvent(fstmEventParameters);
    }
}
