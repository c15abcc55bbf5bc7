/*
 * Logs screen state broadcasts; the only information used from the intent is its action.
 */
package com.talraro.unitelavie.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Registered at runtime by DeviceListActivity for SCREEN_ON and SCREEN_OFF; it only logs the
 * change.
 */
public class ScreenReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than SCREEN_ON, not only SCREEN_OFF, is logged as screen off.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            Log.i(TAG, "screen on");
        } else {
            Log.i(TAG, "screen off");
        }
    }
}
