/*
 * Timer task that writes a new HeartbeatPacket to a SocketChannel on each run while the channel is
 * BUSY; in any other state the run does nothing.
 */
package com.talraro.unitelavie.service.core.net.channel;

import com.talraro.unitelavie.service.core.net.packet.HeartbeatPacket;

import java.util.TimerTask;

public class HeartbeatTask extends TimerTask
{
    private final SocketChannel channel;

    public HeartbeatTask(SocketChannel channel)
    {
        this.channel = channel;
    }

    @Override
    public void run()
    {
        if (channel.getState() == ChannelState.BUSY) {
            channel.write(new HeartbeatPacket());
        }
    }
}
