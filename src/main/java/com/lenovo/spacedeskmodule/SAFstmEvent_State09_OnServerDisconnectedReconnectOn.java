/*
 * Handles a server disconnect with reconnect enabled while in fullscreen. It leaves fullscreen and
 * then runs the handler shared by states 05, 06 and 09 for this event.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 09: Connected - Fullscreen: Server disconnected, reconnect on
// Reacting on Event: Server disconnected, reconnect on
// - Leave fullscreen, then as in states 05 and 06
// ===============================================================================================
public class SAFstmEvent_State09_OnServerDisconnectedReconnectOn extends SAFstmEvent_State050609_OnServerDisconnectedReconnectOn {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State09_OnServerDisconnectedReconnectOn(SA_FSTM_STATE fstmState) {
        // The state is forwarded to the shared parent handler.
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // Fullscreen is dropped before the shared steps run, so they operate on the normal view.
        fstmEventParameters.m_ActivityDisplay.MvcViewFullscreenSetActive(false);

        // Reconnect handling and the follow-up state come from the parent handler.
        return super.OnEvent(fstmEventParameters);
    }
}
