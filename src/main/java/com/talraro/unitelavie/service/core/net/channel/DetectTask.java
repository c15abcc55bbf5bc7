/*
 * Timer task that closes a SocketChannel once more than its heartbeat timeout has passed since its
 * last heartbeat. Example: with a timeout of 10000 and 12000 elapsed since the last heartbeat, the
 * run closes the channel.
 */
package com.talraro.unitelavie.service.core.net.channel;

import android.util.Log;

import java.util.TimerTask;

public class DetectTask extends TimerTask
{

    private static final String TAG_DETECT_TASK = DetectTask.class.getSimpleName();
    private final SocketChannel channel;

    public DetectTask(SocketChannel channel)
    {
        this.channel = channel;
    }

    @Override
    public void run()
    {
        if (System.currentTimeMillis() - channel.getLastHeartbeatTime() > channel.getHeartbeatTimeout()) {
            Log.i(TAG_DETECT_TASK, "method: run, heartbeat timeout");
            channel.close();
        }
    }
}
