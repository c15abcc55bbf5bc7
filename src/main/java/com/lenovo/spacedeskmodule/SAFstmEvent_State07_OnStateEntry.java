/*
 * Runs on entry into the "disconnecting from server" state. Its only action is to make the text
 * view active with that state's status text.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_EVENT;
import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 07: Disconnecting Server: Enter "Disconnecting"
// Reacting on Event: None, transition from another state
// - Update page text; the state is left when the server disconnect is reported
// ===============================================================================================
public class SAFstmEvent_State07_OnStateEntry extends SAFstmStateEntryHandler {
    
    // =======================================================================
    // FSTM (state entry) event handler
    // =======================================================================
    public void OnStateEntry(SAFstmEventParameters    fstmEventParameters,
                             SA_FSTM_STATE fstmState,
                             SA_FSTM_EVENT fstmEvent) {
        // Previous state and event are unused, so entry looks the same from every state.
        SAActivityDisplay activityDisplay = fstmEventParameters.m_ActivityDisplay;
        // The state used for the lookup is fixed as SA_FSTM_STATE_DISCONNECTING_SERVER, not taken
        // from the fstmState argument.
        activityDisplay.MvcViewTextSetActive(activityDisplay.GetFstm().GetStatusIndicatorText(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER));
    }
}
