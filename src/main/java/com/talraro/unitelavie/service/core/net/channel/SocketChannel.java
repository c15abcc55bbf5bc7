/*
 * Wraps a TCP socket as a channel that runs in one of two modes, chosen when start runs. With an
 * empty delimiter it exchanges binary packets: one loop reads a header and then a body, and
 * another loop drains the packet queue to the socket. With a non-empty delimiter it exchanges
 * UTF-8 text split on that delimiter. The constructors leave the channel IDLE, start moves it to
 * BUSY and launches the loops on the shared executor, and close moves it to CLOSE, which ends
 * every loop. Any I/O error inside a loop calls close, which notifies the closed listener.
 */
package com.talraro.unitelavie.service.core.net.channel;

import android.util.Log;

import com.talraro.unitelavie.service.common.PacketType;
import com.talraro.unitelavie.service.core.executor.DefaultExecutorProvider;
import com.talraro.unitelavie.service.core.net.packet.DataPacket;
import com.talraro.unitelavie.service.core.net.packet.GeneralPacket;
import com.talraro.unitelavie.service.core.net.packet.Packet;
import com.talraro.unitelavie.service.core.net.packet.PacketHeader;
import com.talraro.unitelavie.service.core.net.queue.PacketQueue;
import com.talraro.unitelavie.service.core.protocol.Message;
import com.talraro.unitelavie.service.core.protocol.MessageType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is for socket communication
 * @Description: SocketChannel
 * @Title: SocketChannel
 */
public class SocketChannel implements Channel {

    private static final String TAG = SocketChannel.class.getSimpleName();

    /**
     * Milliseconds that start and close wait for the lock before giving up and doing nothing.
     */
    private static final int DEFAULT_LOCK_TIME_OUT = 3000;

    /**
     * Milliseconds that write(Packet) sleeps before retrying when the queue refuses a packet.
     */
    private static final int DEFAULT_REWRITE_INTERVAL = 50;

    /**
     * Upper bound, in chars for text reads and in bytes for packet bodies, of one read buffer.
     */
    private static final int DEFAULT_READ_SIZE = 512 * 1024;

    /**
     * Serialises start and close so two threads cannot both leave IDLE or both run the close
     * steps.
     */
    private final ReentrantLock lock = new ReentrantLock();

    private final Socket socket;

    private OnReadStringListener stringListener;

    private OnReadListener readListener;

    private OnClosedListener closedListener;

    private ChannelState state;

    private PacketQueue packetQueue;

    /**
     * An empty value selects packet mode in start; any other value selects text mode and also ends
     * every outgoing string.
     */
    private String delimiter = "";

    private boolean enableHeartbeat;

    private Timer heartbeatTimer;

    private Long heartbeatInterval;

    private Long heartbeatTimeout;

    /**
     * Set to the current time by enableHeartbeat and by every received packet header, heartbeats
     * included; exposed through getLastHeartbeatTime.
     */
    private Long lastHeartbeatTime;

    /**
     * Byte budget per period while limiting is on; setMaxTransferRate stores the given value times
     * 1024.
     */
    private Long transferRate;

    private Long transferredLength;

    private Timer transferTimer;

    private boolean limitTransferRate;

    /**
     * Holds at most the permits released by resetTransferCounter or cancelLimitTransferRate;
     * writePacket takes one to continue after using up the budget.
     */
    private Semaphore transferSemaphore;

    public SocketChannel(String host, int port) throws IOException {
        // Rejects a null or empty host and any port outside 1 to 65535 before a connection is
        // attempted.
        if ((null == host || host.isEmpty()) || (port <= 0 || port > 65535)) {
            throw new IllegalArgumentException(String.format("Params error, host:%s, port:%d", host, port));
        }

        socket = new Socket(host, port);

        onInitialize();
    }

    public SocketChannel(Socket socket) {
        if (null == socket) {
            throw new IllegalArgumentException("Socket can't be null");
        }

        this.socket = socket;

        onInitialize();
    }

    /**
     * Shared by both constructors, so every channel begins IDLE with an empty queue, no heartbeat,
     * no rate limit and zero counters.
     */
    private void onInitialize() {
        state = ChannelState.IDLE;

        packetQueue = new PacketQueue();

        enableHeartbeat = false;

        limitTransferRate = false;

        transferRate = transferredLength = 0L;

        heartbeatTimer = new Timer();
    }

    @Override
    public boolean start() {
        try {
            // If the lock is not obtained within the timeout, start returns false without changing
            // state.
            if (lock.tryLock(DEFAULT_LOCK_TIME_OUT, TimeUnit.MILLISECONDS)) {
                if (null != socket && socket.isConnected()) {
                    switch (state) {
                        case IDLE:
                            // The state changes before the loops are launched because each loop
                            // runs only while the state is BUSY.
                            state = ChannelState.BUSY;
                            // Packet mode gets both a reader and a writer loop; text mode gets
                            // only a reader, because write(String) writes to the socket directly.
                            if (delimiter.isEmpty()) {
                                CompletableFuture.runAsync(this::readPacket, DefaultExecutorProvider.getInstance().getExecutor());
                                CompletableFuture.runAsync(this::writePacket, DefaultExecutorProvider.getInstance().getExecutor());
                            } else {
                                CompletableFuture.runAsync(this::readString, DefaultExecutorProvider.getInstance().getExecutor());
                            }

                            // Heartbeat settings are read only here, so enableHeartbeat must be
                            // called before start. Both tasks run at once and then every
                            // heartbeatInterval milliseconds.
                            if (enableHeartbeat) {
                                heartbeatTimer.schedule(new DetectTask(this), 0, heartbeatInterval);
                                heartbeatTimer.schedule(new HeartbeatTask(this), 0, heartbeatInterval);
                            }
                            break;
                        // A second start on a running channel returns true without launching a
                        // second set of loops.
                        case BUSY:
                            break;
                        case CLOSE:
                            throw new Exception("Channel is closed");
                        default:
                            throw new Exception("Channel isn't init");
                    }
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG, String.format("method: start, exception: %s", e.getMessage()));
            return false;
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
    }

    @Override
    public void close() {
        try {
            if (lock.tryLock(DEFAULT_LOCK_TIME_OUT, TimeUnit.MILLISECONDS)) {
                if (null != socket && socket.isConnected()) {
                    // The CLOSE check makes repeated calls harmless, so the loops' own close calls
                    // after the socket fails do not notify the listener twice.
                    if (ChannelState.CLOSE != state) {
                        disableHeartbeat();

                        // Closing the socket makes blocked reads in the loops fail, and the new
                        // CLOSE state then stops those loops.
                        socket.close();
                        state = ChannelState.CLOSE;

                        if (null != heartbeatTimer) {
                            heartbeatTimer.cancel();
                        }

                        if (null != transferTimer) {
                            transferTimer.cancel();
                        }

                        if (null != closedListener) {
                            closedListener.onClosed();
                        }

                        Log.i(TAG, "method: close, channel is closed");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("method: close, exception: %s", e.getMessage()));
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
    }

    /**
     * A cancelled java.util.Timer cannot take new tasks, so a timer cleared by disableHeartbeat is
     * replaced here.
     */
    public void enableHeartbeat(Long interval, Long timeout) {
        if (null == heartbeatTimer) {
            heartbeatTimer = new Timer();
        }

        if (null == transferSemaphore) {
            transferSemaphore = new Semaphore(0);
        }

        heartbeatInterval = interval;
        heartbeatTimeout = timeout;
        lastHeartbeatTime = System.currentTimeMillis();

        enableHeartbeat = true;
    }

    /**
     * Cancelling the timer stops the heartbeat tasks already scheduled; the timer is cleared so
     * enableHeartbeat can create a new one.
     */
    public void disableHeartbeat() {
        if (null != heartbeatTimer) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        enableHeartbeat = false;
    }

    public Long getHeartbeatTimeout() {
        return heartbeatTimeout;
    }

    public Long getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }

    public void setOnReadStringListener(OnReadStringListener listener) {
        this.stringListener = listener;
    }

    public void setOnReadListener(OnReadListener listener) {
        this.readListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        this.closedListener = listener;
    }

    public ChannelState getState() {
        return state;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Sends immediately on the caller's thread. It does nothing unless the channel is BUSY, and a
     * write failure closes the channel.
     */
    public void write(String content) {
        if (ChannelState.BUSY == state) {
            if (null != socket && socket.isConnected()) {
                try {
                    socket.getOutputStream().write(String.format("%s%s",
                            content,
                            delimiter).getBytes(StandardCharsets.UTF_8));
                    Log.d(TAG, "method: write, data: " + content);
                } catch (Exception e) {
                    close();
                    Log.e(TAG, String.format("method: write, exception: %s", e.getMessage()));
                }
            }
        }
    }

    public void write(Message message) {
        write(packingUp(message));
    }

    public void write(Packet packet) {
        // Blocks the caller while the queue is full, retrying every DEFAULT_REWRITE_INTERVAL
        // milliseconds. It returns without queueing once the channel leaves BUSY.
        while (ChannelState.BUSY == state) {
            if (packetQueue.add(packet)) {
                break;
            }

            try {
                Thread.sleep(DEFAULT_REWRITE_INTERVAL);
            } catch (Exception e) {
                Log.e(TAG, "method: write, exception: " + e.getMessage());
            }
        }
    }

    public void setMaxTransferRate(Long rate) {
        limitTransferRate = true;
        // For example, a rate of 64 gives a budget of 65536 bytes.
        transferRate = rate * 1024L;
        if (null == transferSemaphore) {
            transferSemaphore = new Semaphore(0);
        }

        if (null == transferTimer) {
            transferTimer = new Timer();
        }

        // Runs ResetTransferCounterTask on this channel at once and then every second.
        transferTimer.schedule(new ResetTransferCounterTask(this), 0L, 1000L);
    }

    public void cancelLimitTransferRate() {
        limitTransferRate = false;
        if (null != transferTimer) {
            transferTimer.cancel();
            transferTimer = null;
        }

        if (null != transferSemaphore) {
            // Releases a permit so that a writer waiting in writePacket stops waiting before the
            // semaphore is dropped.
            transferSemaphore.release();
            transferSemaphore = null;
        }
    }

    public boolean isLimitTransferRate() {
        return limitTransferRate;
    }

    public void resetTransferCounter() {
        transferredLength = 0L;
        // A permit is released only when none is available, so repeated resets leave at most one
        // waiting permit.
        if (null != transferSemaphore && 0 == transferSemaphore.availablePermits()) {
            transferSemaphore.release();
        }
    }

    /**
     * Sends queued packets one at a time. With a limit of 65536 bytes, once the running total
     * reaches 65536 the loop waits up to one second for a permit and sets the total back to zero
     * only if it gets one.
     */
    private void writePacket() {
        while (ChannelState.BUSY == state) {
            if (null != socket && socket.isConnected()) {
                try {
                    Packet packet = packetQueue.poll();
                    if (null != packet) {
                        byte[] bytes = packet.toBytes();
                        socket.getOutputStream().write(bytes);
                        if (limitTransferRate) {
                            transferredLength += bytes.length;
                            if (transferredLength >= transferRate
                                    && transferSemaphore.tryAcquire(1000L, TimeUnit.MILLISECONDS)) {
                                transferredLength = 0L;
                            }
                        }
                    }
                } catch (Exception e) {
                    close();
                    Log.e(TAG, String.format("method: write, exception: %s", e.getMessage()));
                }
            } else {
                break;
            }
        }
    }

    /**
     * The cache keeps partial text between reads, so a message split across two reads is delivered
     * only once its delimiter arrives.
     */
    private void readString() {
        StringBuilder cacheSBuilder = new StringBuilder();
        InputStreamReader reader = null;

        while (ChannelState.BUSY == state) {
            if (null != socket && socket.isConnected()) {
                try {
                    // One reader for the whole stream keeps a character split across reads whole.
                    if (null == reader) {
                        reader = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
                    }
                    char[] buffer = new char[DEFAULT_READ_SIZE];
                    // A negative count means the peer has closed the stream, which leads to close
                    // through the catch block.
                    int lengthOfData = reader.read(buffer);
                    if (lengthOfData < 0) {
                        throw new Exception("Channel is closed");
                    }

                    cacheSBuilder.append(buffer, 0, lengthOfData);

                    int index;
                    // Drains every complete message in the cache. With delimiter "\n", the text
                    // "a\n\nb" gives "a", then an empty piece that is dropped, and leaves "b"
                    // cached.
                    do {
                        index = cacheSBuilder.indexOf(delimiter);
                        if (index >= 0) {
                            String msg = cacheSBuilder.substring(0, index);
                            Log.d(TAG, String.format("method: read, receive msg: %s", msg));

                            if (!msg.isEmpty() && null != stringListener) {
                                stringListener.onRead(this, msg);
                            }

                            // The cache is rebuilt from the text after the delimiter, so the next
                            // search starts from the remaining text.
                            cacheSBuilder = new StringBuilder(cacheSBuilder.substring(index + delimiter.length()));
                        }
                    } while (index >= 0);
                } catch (Exception e) {
                    close();
                    Log.e(TAG, String.format("method: read, exception: %s", e.getMessage()));
                }
            } else {
                break;
            }
        }
    }

    /**
     * Reads one packet per pass, first a header of fixed length and then the body length that the
     * header gives, and hands the built packet to the read listener.
     */
    private void readPacket() {
        while (ChannelState.BUSY == state) {
            if (null != socket && socket.isConnected()) {
                try {
                    byte[] headerBytes = new byte[PacketHeader.getLength()];
                    int readBytes = socket.getInputStream().read(headerBytes, 0, PacketHeader.getLength());
                    if (readBytes < 0) {
                        throw new Exception("socket is closed");
                    }

                    int count = readBytes;
                    // A single read may return fewer bytes than asked for, so reading continues
                    // until the whole header is filled.
                    while (count < PacketHeader.getLength()) {
                        readBytes = socket.getInputStream().read(headerBytes, count,
                                PacketHeader.getLength() - count);
                        if (readBytes < 0) {
                            throw new Exception("socket is closed");
                        }
                        count += readBytes;
                    }

                    PacketHeader packetHeader = PacketHeader.parse(headerBytes);
                    // Every header, heartbeat or not, counts as a sign of life for the heartbeat
                    // timestamp.
                    keepAlive();
                    // For a heartbeat header no body is read, and the loop goes straight to the
                    // next header.
                    if (packetHeader.getPacketType() == PacketType.HeartBeat) {
                        Log.d(TAG, "readPacket: receive heartbeat");
                        continue;
                    }

                    int bodyLength = packetHeader.getBodyLength();
                    // A negative length cannot be read, so it closes the channel.
                    if (bodyLength < 0) {
                        throw new Exception("invalid body length: " + bodyLength);
                    }

                    // A body of 1,200,000 bytes is read through a 524288-byte chunk in at least
                    // three reads. A zero length skips the loop and yields an empty array.
                    int chunkSize = Math.min(bodyLength, DEFAULT_READ_SIZE);
                    ByteArrayOutputStream bodyStream = new ByteArrayOutputStream(chunkSize);
                    byte[] chunk = new byte[chunkSize];
                    count = 0;
                    while (count < bodyLength) {
                        readBytes = socket.getInputStream().read(chunk, 0,
                                Math.min(chunkSize, bodyLength - count));
                        if (readBytes < 0) {
                            throw new Exception("socket is closed");
                        }

                        bodyStream.write(chunk, 0, readBytes);
                        count += readBytes;
                    }
                    byte[] bodyBytes = bodyStream.toByteArray();

                    Packet packet = packingUp(packetHeader, bodyBytes);
                    if (null != packet && null != readListener) {
                        readListener.onRead(this, packet);
                    }
                } catch (Exception e) {
                    close();
                    Log.e(TAG, String.format("method: read, exception: %s", e.getMessage()));
                }
            } else {
                break;
            }
        }
    }

    /**
     * Maps the received header type to a packet class; a type not listed returns null, and
     * readPacket then drops that packet.
     */
    private Packet packingUp(PacketHeader packetHeader, byte[] packetBody) {
        switch (packetHeader.getPacketType()) {
            case General:
                return new GeneralPacket(packetHeader, packetBody);
            // Info and Data headers both become DataPacket.
            case Info:
            case Data:
                return new DataPacket(packetHeader, packetBody);
        }
        return null;
    }

    /**
     * Outgoing FileData messages become DataPacket; every other message type becomes
     * GeneralPacket.
     */
    private Packet packingUp(Message message) {
        if (message.getMsgType() == MessageType.FileData) {
            return new DataPacket(message);
        } else {
            return new GeneralPacket(message);
        }
    }

    /**
     * Called by readPacket for each header it receives.
     */
    private void keepAlive() {
        lastHeartbeatTime = System.currentTimeMillis();
    }
}
