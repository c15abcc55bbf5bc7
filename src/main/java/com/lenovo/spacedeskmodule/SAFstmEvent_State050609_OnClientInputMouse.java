/*
 * Sends a client input packet to the server in states 05, 06 and 09 and then lets the base handler
 * pick the resulting state. Keyboard, pen and touch handlers extend this class without changes, so
 * a change here affects all four kinds of input.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

import java.nio.ByteBuffer;

// ===============================================================================================
// FSTM: State 05, 06 & 09: Client input Mouse
// Reacting on Event: Client input Mouse
// - Send the input packet to the server
// ===============================================================================================
public class SAFstmEvent_State050609_OnClientInputMouse extends SAFstmEventHandler {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State050609_OnClientInputMouse(SA_FSTM_STATE fstmState) {
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // The event carries the packet built by the input classes; null means nothing to send.
        if (fstmEventParameters.m_ParamEventSpecific != null) {
            // The event parameter must be a ByteBuffer; any other type fails the cast with a
            // ClassCastException.
            fstmEventParameters.m_NetClient.Transmit((ByteBuffer) fstmEventParameters.m_ParamEventSpecific);
        }

        // This handler never picks a state of its own; the base handler's result decides where the
        // machine goes next.
        return super.OnEvent(fstmEventParameters);
    }
}
