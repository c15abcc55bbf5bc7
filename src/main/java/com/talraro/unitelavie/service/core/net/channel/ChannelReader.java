/*
 * Collects SocketChannels and forwards the strings they read to one string listener set by the
 * caller. add configures each channel with the current delimiter and this reader's forwarding
 * listener, then starts the channel and keeps it in a list created on first use.
 */
package com.talraro.unitelavie.service.core.net.channel;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ChannelReader
{
    private static final String TAG_CHANNEL_READER = ChannelReader.class.getSimpleName();
    private String delimiter = "";
    private List<SocketChannel> channels;
    private List<ChannelListener> listeners;
    private Channel.OnReadListener packetListener;
    private Channel.OnReadStringListener stringListener;

    /**
     * Affects only channels added afterwards, because add copies the delimiter into each channel
     * when that channel is added.
     */
    public void setDelimiter(String delimiter)
    {
        this.delimiter = delimiter;
    }

    public void add(SocketChannel channel)
    {
        if (channels == null) {
            channels = new ArrayList<>();
        }
        channel.setOnReadStringListener(onReadString());
        channel.setDelimiter(delimiter);
        channel.start();
        channels.add(channel);
    }

    public void setOnReadStringListener(Channel.OnReadStringListener listener)
    {
        this.stringListener = listener;
    }

    public void setOnReadPacketListener(Channel.OnReadListener listener)
    {
        this.packetListener = listener;
    }

    private Channel.OnReadStringListener onReadString()
    {
        // Reads the listener field at call time, so a listener set after add still receives
        // strings from channels already added.
        return (channel, content) -> {
            if (stringListener != null) {
                stringListener.onRead(channel, content);
            }
            Log.i(TAG_CHANNEL_READER, "method: onReadString,");
        };
    }

    /**
     * Forwards packets to packetListener in the same way, reading the field on each call.
     */
    private Channel.OnReadListener onReadPacket()
    {
        return (source, packet) -> {
            if (packetListener != null) {
                packetListener.onRead(source, packet);
            }
            Log.i(TAG_CHANNEL_READER, "method: onReadPacket,");
        };
    }
}
