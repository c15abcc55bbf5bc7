/*
 * Wraps a DatagramSocket bound to one port: start launches a background read loop on the shared
 * executor, sendTo packs a Message into a packet and sends it to an endpoint, and close closes the
 * socket. Received datagrams are parsed into GeneralPacket objects and passed, with the sender's
 * IPEndPoint, to the read listener. One ReentrantLock, waited on for up to 3 seconds, serializes
 * start, close and sendTo. The state moves from IDLE to BUSY on start and to CLOSE on close, and
 * is never reset.
 */
package com.talraro.unitelavie.service.core.net.channel;

import android.util.Log;

import com.talraro.unitelavie.service.common.PacketType;
import com.talraro.unitelavie.service.core.executor.DefaultExecutorProvider;
import com.talraro.unitelavie.service.core.net.IPEndPoint;
import com.talraro.unitelavie.service.core.net.packet.DataPacket;
import com.talraro.unitelavie.service.core.net.packet.GeneralPacket;
import com.talraro.unitelavie.service.core.net.packet.Packet;
import com.talraro.unitelavie.service.core.net.packet.PacketHeader;
import com.talraro.unitelavie.service.core.protocol.Message;
import com.talraro.unitelavie.service.core.protocol.MessageType;
import com.talraro.unitelavie.utils.DeviceUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.SocketException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DatagramSocketChannel implements Channel
{
    private static final String TAG_DATAGRAM_SOCKET_CHANNEL = DatagramSocketChannel.class.getSimpleName();
    private static final int DEFAULT_LOCK_TIME_OUT = 3000;
    /**
     * 65536 bytes, at least the largest UDP payload, so the buffer never cuts a received datagram
     * short.
     */
    private final int DEFAULT_DATAGRAM_SIZE = 64 * 1024;
    private final DatagramSocket datagramSocket;
    private final ReentrantLock lock;
    private OnReadListener readListener;
    private ChannelState state;

    /**
     * 实例化DatagramSocket channel
     */
    public DatagramSocketChannel(int port) throws SocketException
    {
        // Binding happens here, so a port that is already in use fails at construction with a
        // SocketException, not in start.
        datagramSocket = new DatagramSocket(port);
        lock = new ReentrantLock();
        state = ChannelState.IDLE;
    }

    @Override
    public boolean start()
    {
        try {
            if (lock.tryLock(DEFAULT_LOCK_TIME_OUT, TimeUnit.MILLISECONDS)) {
                // Only IDLE starts a read thread. A second start while BUSY returns true without
                // starting another thread, and after close the thrown exception is logged and
                // false is returned.
                switch (state) {
                    case IDLE:
                        state = ChannelState.BUSY;
                        CompletableFuture.runAsync(this::read, DefaultExecutorProvider
                                .getInstance().getExecutor());
                        break;
                    case BUSY:
                        break;
                    case CLOSE:
                        throw new Exception("datagram channel is closed");
                    default:
                        throw new Exception("datagram channel isn't init");
                }
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG_DATAGRAM_SOCKET_CHANNEL, String.format("method: start, exception: %s", e.getMessage()));
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
        // Also reached when the lock was not taken within 3 s.
        return false;
    }

    @Override
    public void close()
    {
        try {
            // Closing the socket also makes a blocked receive in read throw, which ends the read
            // loop; state becomes CLOSE only when this call did the closing.
            if (lock.tryLock(DEFAULT_LOCK_TIME_OUT, TimeUnit.MILLISECONDS) && !datagramSocket.isClosed()) {
                datagramSocket.close();
                state = ChannelState.CLOSE;
            }
        } catch (Exception e) {
            Log.e(TAG_DATAGRAM_SOCKET_CHANNEL, "method: close, exception: " + e.getMessage());
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
    }

    public void setOnReadListener(OnReadListener listener)
    {
        this.readListener = listener;
    }

    public void sendTo(IPEndPoint iPEndPoint, Message message)
    {
        try {
            // If the lock is not taken within 3 s or the socket is closed, the message is dropped
            // without an error; send failures are only logged.
            if (lock.tryLock(DEFAULT_LOCK_TIME_OUT, TimeUnit.MILLISECONDS) && !datagramSocket.isClosed()) {
                Packet packet = packingUp(message);
                byte[] data = packet.toBytes();
                DatagramPacket datagramPacket = new DatagramPacket(data, 0, data.length,
                        iPEndPoint.getAddress(), iPEndPoint.getPort());
                datagramSocket.send(datagramPacket);
            }
        } catch (Exception e) {
            Log.e(TAG_DATAGRAM_SOCKET_CHANNEL, "method: sendTo, " + e.getMessage());
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
    }

    public ChannelState getState()
    {
        return state;
    }

    private void read()
    {
        try {
            // A failed receive ends the loop and closes the channel; a receive on a closed socket is
            // the normal way out. A datagram that is empty, malformed or not from IPv4 is skipped.
            while (!datagramSocket.isClosed()) {
                // A fresh buffer for each datagram, since the header and packet are parsed from it
                // and the packet goes on to the listener.
                byte[] bytes = new byte[DEFAULT_DATAGRAM_SIZE];
                DatagramPacket datagramPacket = new DatagramPacket(bytes, DEFAULT_DATAGRAM_SIZE);
                datagramSocket.receive(datagramPacket);
                // A datagram received after the state turned CLOSE ends the loop through the outer
                // catch.
                if (state == ChannelState.CLOSE) {
                    throw new Exception("the datagram channel is closed");
                }
                if (datagramPacket.getLength() <= 0) {
                    continue;
                }
                // Broadcasts come back to the sender, so datagrams whose source matches this
                // device's host address are skipped.
                String local = DeviceUtils.getHostAddress();
                String source = datagramPacket.getAddress().getHostAddress();
                if (source != null && source.equals(local)) {
                    continue;
                }
                try {
                    // Only the header is parsed at first; the datagram is kept when its packet
                    // type is General or its message type is GroupDiscovery, and anything else is
                    // skipped before the full parse.
                    PacketHeader header = PacketHeader.parse(bytes);
                    if (PacketType.General != header.getPacketType() && MessageType.GroupDiscovery != header.getMessageType()) {
                        continue;
                    }
                    GeneralPacket packet = GeneralPacket.parse(bytes);
                    if (readListener != null) {
                        IPEndPoint iPEndPoint = new IPEndPoint((Inet4Address) datagramPacket.getAddress(), datagramPacket.getPort());
                        readListener.onRead(iPEndPoint, packet);
                    }
                } catch (Exception e) {
                    Log.e(TAG_DATAGRAM_SOCKET_CHANNEL, "method: read thread, skipped datagram: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(TAG_DATAGRAM_SOCKET_CHANNEL, "method: read thread, exception: " + e.getMessage());
        } finally {
            // Marks the channel closed even when the loop ended on an error, so start cannot
            // restart it; when close has already closed the socket, this call does nothing.
            close();
        }
    }

    /**
     * FileData messages are sent as a DataPacket, and every other message type as a GeneralPacket.
     */
    private Packet packingUp(Message message)
    {
        if (message.getMsgType() == MessageType.FileData) {
            return new DataPacket(message);
        } else {
            return new GeneralPacket(message);
        }
    }
}
