/*
 * Base class for state entry actions. SAFstmState calls OnStateEntry when its state is entered.
 * Subclasses override it with the real work, and this default only writes a debug log line.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_EVENT;
import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// Finite State Transition Machine - Entry action of a state
// ===============================================================================================
class SAFstmStateEntryHandler {

    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmStateEntryHandler() {
    }

    // =======================================================================
    // State entry: previousState is the state left, event the one that caused the move
    // =======================================================================
    public void OnStateEntry(SAFstmEventParameters fstmEventParameters,
                             SA_FSTM_STATE previousState,
                             SA_FSTM_EVENT event) {
        // Reached only by entry handlers that do not override this method or that call super; it
        // has no effect beyond the log.
        Log.d("SA_FSTM", "FSTM state entry handler called");
    }
}
