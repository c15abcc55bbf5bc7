/*
 * Handles client keyboard input in states 05, 06 and 09 by taking over the mouse handler
 * unchanged, so the packet in the event is sent to the server and the base handler's result state
 * is returned.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 05, 06 & 09: Client input Keyboard
// Reacting on Event: Client input Keyboard
// - Send the input packet to the server, as for the mouse
// ===============================================================================================
public class SAFstmEvent_State050609_OnClientInputKeyboard extends SAFstmEvent_State050609_OnClientInputMouse {

    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State050609_OnClientInputKeyboard(SA_FSTM_STATE fstmState) {
        // Passes the state this handler belongs to up through the mouse handler.
        super(fstmState);
    }
}
