// Plain stand-in for the WebRTC library (its native engine can't run on the JVM).
package org.webrtc;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PeerConnectionFactory {

    private static volatile boolean initialized;

    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    public static class Options {
        /**
         * Only this option exists here, while the real Options class has further fields.
         */
        public boolean disableNetworkMonitor;
    }

    public static class Builder {
        private Options options;
        private DefaultVideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        /**
         * This takes only DefaultVideoDecoderFactory, where the real builder accepts any
         * VideoDecoderFactory.
         */
        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException(
                        "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(options, videoDecoderFactory);
        }
    }

    /**
     * Only checks the context and sets a flag; the real method also loads and starts the native
     * library.
     */
    public static void initialize(InitializationOptions options) {
        if (options.applicationContext == null) {
            throw new IllegalArgumentException("applicationContext is null");
        }
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    private final Options options;
    private final DefaultVideoDecoderFactory videoDecoderFactory;
    /** The signaling thread: runs observer callbacks in order; its thread ends when idle. */
    final ExecutorService signalingThread;
    private volatile Thread signalingThreadInstance;

    private PeerConnectionFactory(Options options, DefaultVideoDecoderFactory videoDecoderFactory) {
        this.options = options;
        this.videoDecoderFactory = videoDecoderFactory;
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread t = new Thread(r, "signaling_thread");
                    t.setDaemon(true);
                    signalingThreadInstance = t;
                    return t;
                });
        executor.allowCoreThreadTimeOut(true);
        this.signalingThread = executor;
    }

    boolean isSignalingThread() {
        return Thread.currentThread() == signalingThreadInstance;
    }

    /** Frees the factory: its signaling thread takes no more work. */
    public void dispose() {
        // Only stops the executor once queued tasks have run; the real dispose also releases
        // native threads and objects.
        signalingThread.shutdown();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
                                               PeerConnection.Observer observer) {
        if (rtcConfig == null || observer == null) {
            return null;
        }
        return new PeerConnection(this, rtcConfig, observer);
    }
}
