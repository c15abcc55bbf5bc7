/*
 * Accepts TCP connections on a fixed port and wraps each accepted socket in a SocketChannel that
 * is passed to the accept listener. start opens a ServerSocket and runs the accept loop on the
 * shared executor; close closes the socket, which ends that loop. One ReentrantLock, waited on for
 * up to 3 seconds, serializes start and close.
 */
package com.talraro.unitelavie.service.core.net.channel;

import android.util.Log;

import com.talraro.unitelavie.service.core.executor.DefaultExecutorProvider;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ChannelListener
{
    private static final String TAG = ChannelListener.class.getSimpleName();
    private static final int DEFAULT_LOCK_TIME_OUT = 3000;
    private final ReentrantLock lock;
    private final int port;
    private ServerSocket serverSocket;
    private boolean listening = false;
    private Channel.OnAcceptListener acceptListener;

    public ChannelListener(int port)
    {
        this.port = port;
        lock = new ReentrantLock();
    }

    /**
     * Returns whether the listener is running after the call. An IOException from opening the port
     * reaches the caller with listening still false, and if the lock is not taken within 3 s
     * nothing starts and the current state is returned.
     */
    public boolean start() throws IOException
    {
        try {
            if (lock.tryLock(DEFAULT_LOCK_TIME_OUT, TimeUnit.MILLISECONDS) && !listening) {
                serverSocket = new ServerSocket(port);
                CompletableFuture.runAsync(this::listening,
                        DefaultExecutorProvider.getInstance().getExecutor());
                listening = true;
            }
        } catch (InterruptedException ie) {
            Log.e(TAG, "start: " + ie.getMessage());
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
        return listening;
    }

    public boolean isRunning()
    {
        return listening;
    }

    public void close()
    {
        try {
            if (lock.tryLock(DEFAULT_LOCK_TIME_OUT, TimeUnit.MILLISECONDS)) {
                if (serverSocket != null && !serverSocket.isClosed()) {
                    serverSocket.close();
                    // Changed here only when a socket was open; the accept loop also clears it
                    // when it ends.
                    listening = false;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "method: close, exception: %s" + e.getMessage());
        } finally {
            if (lock.isHeldByCurrentThread()) lock.unlock();
        }
    }

    public void setOnAcceptListener(Channel.OnAcceptListener onAcceptListener)
    {
        this.acceptListener = onAcceptListener;
    }

    private void listening()
    {
        // accept blocks; closing the socket makes it throw, the catch logs that, and the loop
        // condition then ends the loop. Errors on a socket that is still open are logged and
        // accepting continues.
        while (serverSocket != null && !serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                SocketChannel channel = new SocketChannel(socket);
                // A connection accepted while no listener is set is wrapped but handed to no one.
                if (acceptListener != null)
                    acceptListener.onAccept(channel);
            } catch (Exception e) {
                Log.e(TAG, "method: listening, exception: " + e.getMessage());
            }
        }
        listening = false;
    }
}
