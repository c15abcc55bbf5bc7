/*
 * Handler that routes messages to the display activity. An FSTM message becomes a state machine
 * event, with arg1 as the event index and obj as its payload. A congestion message calls
 * onCongestionMessage. After Unregister, handleMessage does nothing.
 */
package com.lenovo.spacedeskmodule;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.atomic.AtomicBoolean;

public class SAMessageHandlerActivityDisplay extends Handler {

    public static final int SA_UI_HANDLER_MESSAGE_TYPE_FSTM = 256;
    public static final int SA_UI_HANDLER_MESSAGE_TYPE_CONGESTION = 512;

    /**
     * Starts as true. Only Unregister changes it, and nothing here sets it back to true.
     */
    private AtomicBoolean mIsRegistered = new AtomicBoolean(true);
    private SAActivityDisplay mActivityDisplay;

    public SAMessageHandlerActivityDisplay(SAActivityDisplay activityDisplay) {

        mActivityDisplay = activityDisplay;
    }

    @Override
    public void handleMessage(final Message msg) {
        if(!mIsRegistered.get()) {
            return;
        }

        if (msg.what == SA_UI_HANDLER_MESSAGE_TYPE_FSTM) {
            SAFstmEventParameters fstmEventParameters = new SAFstmEventParameters(mActivityDisplay, mActivityDisplay.GetNetClient (), msg.obj);
            // arg1 must be a valid ordinal of SA_FSTM_EVENT, or the values() lookup throws.
            mActivityDisplay.GetFstm().ProcessEvent(SAFstm.SA_FSTM_EVENT.values()[msg.arg1], fstmEventParameters);
        }
        else if( msg.what == SA_UI_HANDLER_MESSAGE_TYPE_CONGESTION ) {
            mActivityDisplay.onCongestionMessage();
        }
    }

    public void Unregister() {
        mIsRegistered.set(false);
        // Queued messages are removed as well, and the flag makes any message that is dispatched
        // later return early.
        removeCallbacksAndMessages(null);
    }
}
