/*
 * Handles the server going to suspend or hibernation while in fullscreen. It leaves fullscreen,
 * then runs the suspend handler shared by states 05, 06 and 09.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 09: Connected - Fullscreen: Server goes to suspend or hibernation
// Reacting on Event: Server goes to suspend or hibernation
// - Leave fullscreen, then as in states 05 and 06
// ===============================================================================================
public class SAFstmEvent_State09_OnServerPowerSuspend extends SAFstmEvent_State050609_OnServerPowerSuspend {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State09_OnServerPowerSuspend(SA_FSTM_STATE fstmState) {
        // The state is passed through to the shared suspend handler.
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // Fullscreen is turned off first, so the shared suspend steps run with the normal view.
        fstmEventParameters.m_ActivityDisplay.MvcViewFullscreenSetActive(false);

        // The suspend handling and the next state come from the parent handler.
        return super.OnEvent(fstmEventParameters);
    }
}
