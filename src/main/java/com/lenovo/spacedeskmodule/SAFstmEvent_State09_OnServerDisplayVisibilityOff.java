/*
 * Handles the server hiding its display while in fullscreen. It only turns fullscreen off; the
 * base handler returns the follow-up state.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 09: Connected - Fullscreen: Server display visibility off
// Reacting on Event: Server display visibility off
// - Leave fullscreen; state 05 hides the display view
// ===============================================================================================
public class SAFstmEvent_State09_OnServerDisplayVisibilityOff extends SAFstmEventHandler {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State09_OnServerDisplayVisibilityOff(SA_FSTM_STATE fstmState) {
        // The state is forwarded to the base class, and no other data is stored.
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // This is the only action taken here; hiding the display itself is not part of this
        // handler.
        fstmEventParameters.m_ActivityDisplay.MvcViewFullscreenSetActive(false);

        // The follow-up state is whatever the base handler returns.
        return super.OnEvent(fstmEventParameters);
    }
}
