/*
 * Runs on entry to state 04 and only updates the text view. For an auto-connect event it names the
 * address carried by the event; otherwise it names the remote address stored in the network
 * client. Nothing is shown when fstmState is SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_EVENT;
import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 04: Connecting-WiFi-Server: Enter "Connecting-WiFi-Server"
// Reacting on Event: None, transition from another state
// - Update page text
// ===============================================================================================
public class SAFstmEvent_State04_OnStateEntry extends SAFstmStateEntryHandler {
    
    // =======================================================================
    // FSTM (state entry) event handler
    // =======================================================================
    public void OnStateEntry(SAFstmEventParameters    fstmEventParameters,
                             SA_FSTM_STATE fstmState,
                             SA_FSTM_EVENT fstmEvent) {
        // Read up front even though only the else branch uses it.
        String          ipAddress         = fstmEventParameters.m_NetClient.IpAddressRemoteGet();

        Log.i("SAFstmEvent_State04_OnStateEntry","ipAddress==================");

        if(SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_WLAN != fstmState) {
            // Auto-connect events carry the target IP as a String in m_ParamEventSpecific, which
            // fills the format argument of mvcViewTextAutoConnectingTo.
            if(SA_FSTM_EVENT.SA_FSTM_EVENT_MENU_AUTO_CONNECT_SERVER == fstmEvent) {
                fstmEventParameters.m_ActivityDisplay.MvcViewTextSetActive(
                        fstmEventParameters.m_ActivityDisplay.getApplicationContext().getString(R.string.mvcViewTextAutoConnectingTo, (String)fstmEventParameters.m_ParamEventSpecific));
            } else {
                fstmEventParameters.m_ActivityDisplay.MvcViewTextSetActive(
                        fstmEventParameters.m_ActivityDisplay.getApplicationContext().getString(R.string.mvcViewTextDisconnectedReconnectingTo, ipAddress));
            }
        }
    }
}
