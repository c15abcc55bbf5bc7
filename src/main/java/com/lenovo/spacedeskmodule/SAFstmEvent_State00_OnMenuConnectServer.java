/*
 * Connect menu handler for the disconnected state. It takes the IP address carried by the event,
 * opens the main connection and, when audio is enabled, the audio connection to the same address,
 * then shows the connecting text before returning the follow-up state.
 */
package com.lenovo.spacedeskmodule;

import android.content.Context;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 00: Disconnected: MenuItem "Connect": Connect to the host provided with the item data
// Reacting on Event: MenuItem "Connect"
// ===============================================================================================
public class SAFstmEvent_State00_OnMenuConnectServer extends SAFstmEventHandler {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State00_OnMenuConnectServer(SA_FSTM_STATE fstmState) {
        super(fstmState);
    }

    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // The event must carry the address as a String; any other type throws ClassCastException.
        String ipAddress = (String)fstmEventParameters.m_ParamEventSpecific;
        
        // Connect to stored server
        fstmEventParameters.m_NetClient.Connect(ipAddress);
        // Audio connects after the main channel, and only when audio is enabled on the client.
        if(fstmEventParameters.m_NetClient.AudioEnableGet()) {
            fstmEventParameters.m_NetClient.AudioConnect(ipAddress);
        }

        Context context = fstmEventParameters.m_ActivityDisplay.getApplicationContext();
        // The text is the mvcViewTextConnectingTo string alone; the address is not appended.
        fstmEventParameters.m_ActivityDisplay.MvcViewTextSetActive(context.getString(R.string.mvcViewTextConnectingTo) );
        return super.OnEvent(fstmEventParameters);
    }
}
