package com.talraro.unitelavie.service.core.net.channel;

import com.talraro.unitelavie.service.core.net.packet.Packet;

public interface Channel
{
    /**
     * Start the channel. A UDP channel starts to receive packets.
     */
    boolean start();

    /**
     * Close the socket.
     */
    void close();

    interface OnReadListener
    {
        /**
         * source is whatever the channel supplies; DatagramSocketChannel passes the sender's
         * IPEndPoint.
         */
        void onRead(Object source, Packet packet);
    }

    interface OnReadStringListener
    {
        void onRead(Channel channel, String content);
    }


    interface OnClosedListener
    {
        void onClosed();
    }

    interface OnAcceptListener
    {
        void onAccept(Channel channel);
    }
}
