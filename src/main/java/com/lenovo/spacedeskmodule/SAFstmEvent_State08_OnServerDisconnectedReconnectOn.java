/*
 * Handles a server disconnect with reconnect enabled in state 08. It drops the network connection,
 * stops audio if it was on, and shows a "reconnecting to" message with the remote address. The
 * base handler then picks the follow-up state.
 */
package com.lenovo.spacedeskmodule;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 08: Connection lost - WLAN: Server disconnected, reconnect on
// Reacting on Event: Server disconnected, reconnect on
// - Disconnect network clients, keeping the remote IP for the reconnect
// - The reconnect follows when the WLAN is back (state 03, Client-WiFi-Hotspot connected)
// ===============================================================================================
public class SAFstmEvent_State08_OnServerDisconnectedReconnectOn extends SAFstmEventHandler {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State08_OnServerDisconnectedReconnectOn(SA_FSTM_STATE fstmState) {
        // The state is only handed to the base class.
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        // Disconnect(true) leaves the remote IP in the connection, so IpAddressRemoteGet still
        // returns it when state 03 reconnects.
        fstmEventParameters.m_NetClient.Disconnect(true);
        // The audio disconnect is sent only when the client reports audio as enabled; with audio
        // off this step is skipped.
        if(fstmEventParameters.m_NetClient.AudioEnableGet()) {
            fstmEventParameters.m_NetClient.TransmitDisconnectAudio();
        }

        // State 04 keeps this text when it is entered from state 03.
        String ipAddress = fstmEventParameters.m_NetClient.IpAddressRemoteGet();
        // getString formats the remote address into the reconnect message, so a null address would
        // show as the word null.
        fstmEventParameters.m_ActivityDisplay.MvcViewTextSetActive(
                fstmEventParameters.m_ActivityDisplay.getApplicationContext().getString(R.string.mvcViewTextDisconnectedReconnectingTo, ipAddress));

        // The follow-up state comes from the base handler, after all network and view steps above.
        return super.OnEvent(fstmEventParameters);
    }
}
