/*
 * Reports the loss of the client WiFi hotspot in states 05, 06 and 09 without touching the network
 * connection. The message is the status text of the connection-lost-WLAN state, shown as a short
 * toast while the current state is 06 and as the active view text in any other state. The next
 * state comes from the base handler.
 */
package com.lenovo.spacedeskmodule;

import android.widget.Toast;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 05, 06 & 09: Client-WiFi-Hotspot disconnected
// Reacting on Event: Client-WiFi-Hotspot disconnected
// - Tell the user; the connection is left as it is, so the receiver still reports the server
//   disconnect (with reconnect) that state 08 waits for
// ===============================================================================================
public class SAFstmEvent_State050609_OnClientWiFiHotspotDisconnected extends SAFstmEventHandler {
    
    // =======================================================================
    // Constructor
    // =======================================================================
    public SAFstmEvent_State050609_OnClientWiFiHotspotDisconnected(SA_FSTM_STATE fstmState) {
        super(fstmState);
    }
    
    // =======================================================================
    // FSTM event handler
    // =======================================================================
    public SA_FSTM_STATE OnEvent(SAFstmEventParameters fstmEventParameters) {
        SAActivityDisplay activityDisplay = fstmEventParameters.m_ActivityDisplay;
        // Only the text of the connection-lost-WLAN state is borrowed; the machine does not move
        // to that state here.
        String text = activityDisplay.GetFstm().GetStatusIndicatorText(SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN);

        // State 06 keeps showing the display, so the loss is only a toast there.
        if (SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON == activityDisplay.GetFstm().GetCurrentState()) {
            SAUtil.GuiMessageToastShow(activityDisplay, text, Toast.LENGTH_SHORT);
        } else {
            // In states 05 and 09 the text takes over the view, since no display content is
            // covered by it.
            activityDisplay.MvcViewTextSetActive(text);
        }

        // No state change of its own: the base handler's result is returned as is.
        return super.OnEvent(fstmEventParameters);
    }
}
