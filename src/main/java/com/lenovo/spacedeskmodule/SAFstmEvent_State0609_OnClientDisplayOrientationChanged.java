/*
 * Handles a client orientation change in states 06 and 09. It reads the new rotation from the
 * event parameters, tells the server, turns the local rendering to match, and then defers to the
 * base handler.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 06 & 09: Client display orientation changed
// Reacting on Event: Client display orientation changed
// - Send the new rotation to the server
// - Turn the rendered image to match
// ===============================================================================================
public class SAFstmEvent_State0609_OnClientDisplayOrientationChanged extends SAFstmEventHandler {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State0609_OnClientDisplayOrientationChanged(SA_FSTM_STATE fstmState) {
        // The state is only passed on to the base class.
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // The event carries the rotation as Integer: 1 landscape, 2 portrait, 3 and 4 reversed.
        int rotation = (Integer) fstmEventParameters.m_ParamEventSpecific;

        // The server hears of the rotation first, through an orientation packet from the protocol
        // singleton. A missing or non-Integer parameter has already thrown on the cast above, so
        // nothing is sent in that case.
        fstmEventParameters.m_NetClient.Transmit(SANetProtocol.getInstance().DisplayPacketOrientationCreate(rotation));
        // The local turn goes through the surface view; in SAGLRenderer any value other than 2, 3
        // or 4 selects the landscape texture coordinates.
        fstmEventParameters.m_ActivityDisplay.GetGLSurfaceView().onOrientationChanged(rotation);

        // The follow-up state comes from the base handler.
        return super.OnEvent(fstmEventParameters);
    }
}
