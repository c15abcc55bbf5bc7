/*
 * Handles the server going to suspend or hibernation in the display states exactly like a
 * disconnect in state 04. OnEvent only delegates, so suspend and a reconnect-on disconnect always
 * behave the same.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 05 & 06: Server power suspend
// Reacting on Event: Server goes to suspend or hibernation
// - Disconnect network clients
// - Reconnect to the remote server until it is back, as in state 04
// ===============================================================================================
public class SAFstmEvent_State050609_OnServerPowerSuspend extends SAFstmEvent_State04_OnServerDisconnected {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State050609_OnServerPowerSuspend(SA_FSTM_STATE fstmState) {
        // Passes the state this handler belongs to up to the state 04 handler.
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // The base disconnects and connects again to the same server.
        return super.OnEvent(fstmEventParameters);
    }
}
