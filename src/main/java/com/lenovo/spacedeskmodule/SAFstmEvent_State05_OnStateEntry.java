/*
 * Runs on entry into the connected state with the display off. It records the connection in the
 * model's connection time and makes the text view active with that state's status text.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_EVENT;
import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 05: Connected - Display OFF: Enter "Connected - Display OFF"
// Reacting on Event: None, transition from another state
// - Note the connection time
// - Hide the display view until the server shows the display
// ===============================================================================================
public class SAFstmEvent_State05_OnStateEntry extends SAFstmStateEntryHandler {
    
    // =======================================================================
    // FSTM (state entry) event handler
    // =======================================================================
    public void OnStateEntry(SAFstmEventParameters    fstmEventParameters,
                             SA_FSTM_STATE fstmState,
                             SA_FSTM_EVENT fstmEvent) {
        // Only the activity is taken from the parameters; the previous state and the triggering
        // event are ignored, so entry acts the same whichever state led here.
        SAActivityDisplay activityDisplay = fstmEventParameters.m_ActivityDisplay;

        // Only the first connection of a session sets the time; reconnects keep it.
        activityDisplay.MvcModelGet().ConnectionTimeIndicateConnection();

        // The text is fetched from the machine by the fixed state
        // SA_FSTM_STATE_CONNECTED_DISPLAY_OFF, not from the fstmState argument, so it does not
        // depend on that argument.
        activityDisplay.MvcViewTextSetActive(activityDisplay.GetFstm().GetStatusIndicatorText(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF));
    }
}
