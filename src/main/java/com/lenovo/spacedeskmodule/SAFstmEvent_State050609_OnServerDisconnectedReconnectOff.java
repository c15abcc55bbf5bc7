/*
 * Handles a server disconnect with reconnect turned off in the display states by showing the
 * disconnected status text in the view. The handler does no network work itself and returns the
 * state chosen by the base handler.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 05 & 06: Server disconnected, reconnect off
// Reacting on Event: Server disconnected, reconnect off
// - Leave the display view; state 00 disconnects and shows the result
// ===============================================================================================
public class SAFstmEvent_State050609_OnServerDisconnectedReconnectOff extends SAFstmEventHandler {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State050609_OnServerDisconnectedReconnectOff(SA_FSTM_STATE fstmState) {
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        SAActivityDisplay activityDisplay = fstmEventParameters.m_ActivityDisplay;
        // Uses the text of the disconnected state so the user sees the result before that state's
        // own handling runs.
        activityDisplay.MvcViewTextSetActive(activityDisplay.GetFstm().GetStatusIndicatorText(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTED));

        // The base handler's result decides the next state; nothing here overrides it.
        return super.OnEvent(fstmEventParameters);
    }
}
