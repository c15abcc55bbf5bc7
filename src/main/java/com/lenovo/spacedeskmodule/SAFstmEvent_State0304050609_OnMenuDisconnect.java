/*
 * Disconnect menu handler: sends a disconnect on the main channel and, when audio is enabled, on
 * the audio channel, then returns the follow-up state it was built with.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 03, 04, 05, 06 & 09
// Reacting on Event: MenuItem "Disconnect"
// - Disconnect from server
// ===============================================================================================
public class SAFstmEvent_State0304050609_OnMenuDisconnect extends SAFstmEventHandler {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State0304050609_OnMenuDisconnect(SA_FSTM_STATE fstmState) {
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // Disconnect network clients
        fstmEventParameters.m_NetClient.TransmitDisconnect();
        // The audio disconnect is sent only when audio is enabled, and after the main one.
        if(fstmEventParameters.m_NetClient.AudioEnableGet()) {
            fstmEventParameters.m_NetClient.TransmitDisconnectAudio();
        }

        // The next state is the one given at construction; the transmit calls do not affect it.
        return super.OnEvent(fstmEventParameters);
    }
}
