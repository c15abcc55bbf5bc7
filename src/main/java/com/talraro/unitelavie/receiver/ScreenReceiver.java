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

    public ScreenReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            Log.i(TAG, "screen on");
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            Log.i(TAG, "screen off");
        } else {
            Log.d(TAG, "ignored action: " + action);
        }
    }
}
