/*
 * Handles a server disconnect with reconnect turned on in the display states by running the state
 * 04 disconnect handling unchanged. OnEvent only delegates, so any change to the state 04 handler
 * also changes what happens here.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 05 & 06: Server disconnected, reconnect on
// Reacting on Event: Server disconnected, reconnect on
// - Disconnect network clients
// - Reconnect to the remote server, as in state 04
// ===============================================================================================
public class SAFstmEvent_State050609_OnServerDisconnectedReconnectOn extends SAFstmEvent_State04_OnServerDisconnected {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State050609_OnServerDisconnectedReconnectOn(SA_FSTM_STATE fstmState) {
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
