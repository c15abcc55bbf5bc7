/*
 * Timer task that calls resetTransferCounter on its SocketChannel on each run; with a null channel
 * every run does nothing.
 */
package com.talraro.unitelavie.service.core.net.channel;

import java.util.TimerTask;

public class ResetTransferCounterTask extends TimerTask
{
    private final SocketChannel channel;

    public ResetTransferCounterTask(SocketChannel channel)
    {
        this.channel = channel;
    }

    @Override
    public void run()
    {
        if (channel != null) {
            channel.resetTransferCounter();
        }
    }
}
