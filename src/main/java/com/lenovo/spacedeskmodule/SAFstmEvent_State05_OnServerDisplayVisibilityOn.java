/*
 * Handles the server's "display visibility on" event in state 05. It makes the display view active
 * again, then leaves the choice of the follow-up state to the base event handler.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 05: Connected - Display OFF: Server display visibility on
// Reacting on Event: Server display visibility on
// - Show the display view and render again
// ===============================================================================================
public class SAFstmEvent_State05_OnServerDisplayVisibilityOn extends SAFstmEventHandler {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State05_OnServerDisplayVisibilityOn(SA_FSTM_STATE fstmState) {
        // The state is only handed to the base class; this handler keeps no fields of its own.
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // The view is switched first, so the display is already shown when the base handler's
        // follow-up step runs.
        fstmEventParameters.m_ActivityDisplay.MvcViewDisplaySetActive();

        // The returned state is whatever the base handler yields for the state given to the
        // constructor.
        return super.OnEvent(fstmEventParameters);
    }
}
