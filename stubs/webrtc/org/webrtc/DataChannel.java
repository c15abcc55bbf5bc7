// Plain stand-in for the WebRTC library (its native engine can't run on the JVM).
package org.webrtc;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Opens once the remote description is applied; sent messages are logged under tag "DataChannel". */
public class DataChannel {

    private static final String TAG = "DataChannel";

    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {

        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING,
        OPEN,
        CLOSING,
        CLOSED
    }

    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private volatile boolean disposed;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        checkDataChannelExists();
        return label;
    }

    public State state() {
        checkDataChannelExists();
        return state;
    }

    public void registerObserver(Observer observer) {
        checkDataChannelExists();
        this.observer = observer;
    }

    public void unregisterObserver() {
        checkDataChannelExists();
        this.observer = null;
    }

    /** Returns false unless the channel is open. */
    public boolean send(Buffer buffer) {
        checkDataChannelExists();
        if (state != State.OPEN) {
            Log.w(TAG, "send on channel '" + label + "' in state " + state + " dropped");
            return false;
        }
        // Nothing is sent here: the message is only logged, while the library queues it for the
        // peer over SCTP.
        ByteBuffer data = buffer.data.duplicate();
        if (buffer.binary) {
            Log.i(TAG, "binary message, " + data.remaining() + " bytes");
        } else {
            Log.i(TAG, StandardCharsets.UTF_8.decode(data).toString());
        }
        return true;
    }

    public void close() {
        checkDataChannelExists();
        // This jumps straight to CLOSED and notifies on the calling thread; the library passes
        // through CLOSING and reports changes from its signaling thread.
        setState(State.CLOSED);
    }

    public void dispose() {
        checkDataChannelExists();
        disposed = true;
        observer = null;
    }

    /** Changes the state and tells the observer, if the state actually changed. */
    void setState(State newState) {
        if (disposed || state == newState) {
            return;
        }
        state = newState;
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }

    private void checkDataChannelExists() {
        if (disposed) {
            throw new IllegalStateException("DataChannel has been disposed.");
        }
    }
}
