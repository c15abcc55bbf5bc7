/*
 * Runs when the machine enters the disconnected state and picks its messages from fstmState: a
 * manual disconnect, a failed connect or reconnect, or a lost connection. For a failed connect it
 * shows a toast and the failure title and returns at once. Every other case disconnects the main
 * channel, and the audio channel when enabled, then shows the connect view with the chosen title
 * and message, which stay empty for states the branches do not list.
 */
package com.lenovo.spacedeskmodule;

import android.util.Log;
import android.widget.Toast;

import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_EVENT;
import com.lenovo.spacedeskmodule.SAFstm.SA_FSTM_STATE;

// ===============================================================================================
// FSTM: State 00: Disconnected: Enter "Disconnected"
// Reacting on Event: None, transition from another state
// - Show page
// - Disconnect from any server
// ===============================================================================================
public class SAFstmEvent_State00_OnStateEntry extends SAFstmStateEntryHandler {
    
    // =======================================================================
    // FSTM (state entry) event handler
    // =======================================================================
    public void OnStateEntry(SAFstmEventParameters    fstmEventParameters,
                             SA_FSTM_STATE fstmState,
                             SA_FSTM_EVENT fstmEvent) {
        // Read before any branch so the connected duration can go into the message; the failure
        // branch reads it but does not use it.
        long             lConnectionTime = fstmEventParameters.m_ActivityDisplay.MvcModelGet().ConnectionTimeGet(true);
        String          strMsgBoxTitle = "";
        String          strMessageMainView = "";


        Log.i("SAFstmEvent_State00_OnStateEntry","fstmEventParameters is: ============");

        // Manual disconnect: the message is the manual-disconnect text, a line break, and the
        // connected time.
        if(SA_FSTM_STATE.SA_FSTM_STATE_DISCONNECTING_SERVER == fstmState) {
            strMsgBoxTitle      = fstmEventParameters.m_ActivityDisplay.getApplicationContext().getString(R.string.msgBoxDisconnectedTitleDisconnected);
            strMessageMainView  = fstmEventParameters.m_ActivityDisplay.getApplicationContext().getString(R.string.msgBoxDisconnectedManuallyTitleDisconnected)
                                + "\n"
                                + fstmEventParameters.m_ActivityDisplay.getApplicationContext().getString(R.string.msgBoxDisconnectedTextConnectedTime)
                                + SAUtil.ConvertTimeLongToTimeString(lConnectionTime);
        } else if(    (SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_CONNECTING_SERVER == fstmState)
                   || (SA_FSTM_STATE.SA_FSTM_STATE_UNCONNECTED_RECONNECTING_SERVER == fstmState) )
        {
            // Failure path: the toast, then the failure title as the active text; the return skips
            // the Disconnect call and MvcViewConnectSetActive below.
            SAUtil.GuiMessageToastShow(fstmEventParameters.m_ActivityDisplay, fstmEventParameters.m_ActivityDisplay.getApplicationContext().getString(R.string.msgBoxDisconnectedTextConnectionFailed), Toast.LENGTH_SHORT);

            strMsgBoxTitle = fstmEventParameters.m_ActivityDisplay.getApplicationContext().getString(R.string.msgBoxDisconnectedTextConFailure);
            strMessageMainView = fstmEventParameters.m_ActivityDisplay.getApplicationContext().getString(R.string.msgBoxDisconnectedTextUnableToConnect);
            fstmEventParameters.m_ActivityDisplay.MvcViewTextSetActive(strMsgBoxTitle);
            return;

        }   else if(    (SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_OFF          == fstmState)
                     || (SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_DISPLAY_ON           == fstmState)
                     || (SA_FSTM_STATE.SA_FSTM_STATE_CONNECTED_FULLSCREEN           == fstmState)
                     || (SA_FSTM_STATE.SA_FSTM_STATE_CONNECTION_LOST_WLAN           == fstmState) )
        {
            // Lost connection: the message joins the main message, the traced state, the
            // error-info label, the traced event and the connected time in that order, with no
            // separators added here.
            strMsgBoxTitle      = fstmEventParameters.m_ActivityDisplay.getApplicationContext().getString(R.string.msgBoxDisconnectedTitleDisconnected);
            strMessageMainView  = fstmEventParameters.m_ActivityDisplay.getApplicationContext().getString(R.string.msgBoxDisconnectedMainMessage)
                                + fstmEventParameters.m_ActivityDisplay.MvcModelGet().FstmStateTransitionTraceStateGet()   + fstmEventParameters.m_ActivityDisplay.getApplicationContext().getString(R.string.msgBoxDisconnectedTextErrorInfo)
                    + fstmEventParameters.m_ActivityDisplay.MvcModelGet().FstmStateTransitionTraceEventGet()
                                + fstmEventParameters.m_ActivityDisplay.getApplicationContext().getString(R.string.msgBoxDisconnectedTextConnectedTime)
                                + SAUtil.ConvertTimeLongToTimeString(lConnectionTime);
        }

        // Disconnect servers
        fstmEventParameters.m_NetClient.Disconnect(true);
        // Audio gets a disconnect message only when enabled, and only after the main channel is
        // disconnected.
        if(fstmEventParameters.m_NetClient.AudioEnableGet()) {
            Log.i("SAFstmEvent_State00_OnStateEntry","AudioEnableGet===========");
            fstmEventParameters.m_NetClient.TransmitDisconnectAudio();
        }

        // Show activity main view
        fstmEventParameters.m_ActivityDisplay.MvcViewConnectSetActive(strMsgBoxTitle, strMessageMainView);
    }
}
