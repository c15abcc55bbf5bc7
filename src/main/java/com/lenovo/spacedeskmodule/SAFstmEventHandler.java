/*
 * Base for the state machine's event handlers: each instance is built with the state to move to,
 * and OnEvent logs the call and returns that state. Subclasses run their side effects on the
 * connection or display first and then return super.OnEvent, so the state fixed at construction is
 * the result.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// Finite State Transition Machine - Event Handler for each event specific to the current state
// ===============================================================================================
class SAFstmEventHandler {
    
    /**
     * Fixed per handler instance; OnEvent never changes it, so one handler always leads to the
     * same state.
     */
    private SA_FSTM_STATE m_FollowUpState;
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEventHandler(SA_FSTM_STATE fstmState) {
        m_FollowUpState = fstmState;
    }
    
    // =======================================================================
    // Event processing
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        Log.d("SA_FSTM", "FSTM event handler called");
        return m_FollowUpState;
    }
}
