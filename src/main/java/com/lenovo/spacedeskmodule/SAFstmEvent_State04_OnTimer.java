/*
 * Timer handler for state 04: it closes the main connection with Disconnect(false) and returns the
 * follow-up state given at construction. Unlike the entry handler for state 00, it sends nothing
 * on the audio channel.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 04: Connecting-WiFi-Server: Timer
// Reacting on Event: Timer
// - Disconnect from remote server
// ===============================================================================================
public class SAFstmEvent_State04_OnTimer extends SAFstmEventHandler {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State04_OnTimer(SA_FSTM_STATE fstmState) {
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // Disconnect from remote server
        fstmEventParameters.m_NetClient.Disconnect(false);
        
        // The next state is fixed by the constructor and does not depend on how the disconnect
        // went.
        return super.OnEvent(fstmEventParameters);
    }
}
