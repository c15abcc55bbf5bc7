/*
 * Runs one receive-only WebRTC session through a process-wide singleton. startPeerConnection
 * builds the factory once, then a peer connection with receive-only video (plus audio when
 * enabled) and a data channel. It creates an offer whose video section carries a b=AS bandwidth
 * line chosen by mBitrateParam, and sets that offer as the local description. Candidates are not
 * sent one by one: when gathering completes, the full local SDP goes to
 * CandidateGatheringStateListener, and the peer's answer comes back through handleRemoteMessage.
 * ICE state changes update the connected flag and the connect listener, and remote frames reach
 * the SurfaceViewRenderer through ProxyVideoSink. enableAudio, setBitrateParam and initSurfaceView
 * must be called before starting, and hangup releases everything.
 */
package com.talraro.unitelavie.manager;

import android.util.Log;
import android.util.Pair;

import com.alibaba.fastjson.JSONObject;
import com.talraro.unitelavie.Constants;
import com.talraro.unitelavie.UniteLAVIEApplication;
import com.talraro.unitelavie.receiver.VolumeChangeReceiver;
import com.talraro.unitelavie.utils.SharedPreferencesUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

public class WebRtcManager {

    private static final String TAG = "WebRtcManager";
    public static final int WEBRTC_CONNECT_TIMEOUT = -1;
    public static final int WEBRTC_READY = 1024;
    public static final int WEBRTC_MESSAGE = 2048;
    public static final int WEBRTC_CONNECT_FAIL = 5120;
    public static final int WEBRTC_CONNECT_SUCCESS = 6144;
    /**
     * Volatile, so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private volatile static WebRtcManager sInstance;
    private final static int TARGET_BITRATE_KBPS_LOW = 5000;
    private final static int TARGET_BITRATE_KBPS_MID = 10000;
    private final static int TARGET_BITRATE_KBPS_HIGH = 15000;
    private SurfaceViewRenderer mSurfaceView;
    private PeerConnection mPeerConnection;
    private PeerConnectionFactory mPeerConnectionFactory;
    private boolean mIsWebRTCConnected = false;
    /**
     * Chooses the offer bandwidth: 0 gives 5000, 1 gives 10000, and any other value gives 15000.
     * Only 2 switches getVideoResolution to 1080p, so 3 yields 15000 with 1280x800.
     */
    private int mBitrateParam = 1;
    public static final String WEBRTC_MSG_ANSWER = "answer";
    private DataChannel mDataChannel;
    private AudioTrack mAudioTrack;
    /**
     * Read when the connection, constraints and volume receiver are built, so changing it takes
     * effect only on the next startPeerConnection.
     */
    private boolean mIsEnableAudio = false;
    private CandidateGatheringStateListener mCandidateGatheringStateListener;
    private WebRtcConnectChangeListener mWebRtcConnectChangeListener;
    private VolumeChangeReceiver mVolumeChangeReceiver;

    private WebRtcManager() {
    }

    /**
     * Double-checked locking: the unsynchronized null test keeps later calls lock-free, and the
     * second test inside the lock stops two racing threads from each building an instance.
     */
    public static WebRtcManager getInstance() {
        if (sInstance == null) {
            synchronized (WebRtcManager.class) {
                if (sInstance == null) {
                    sInstance = new WebRtcManager();
                }
            }
        }
        return sInstance;
    }

    public interface WebRtcConnectChangeListener {

        void onConnected();

        void onFailure();
    }

    public void setWebRtcConnectChangeListener(WebRtcConnectChangeListener webRtcConnectChangeListener) {
        this.mWebRtcConnectChangeListener = webRtcConnectChangeListener;
    }

    public interface CandidateGatheringStateListener {

        void onCompleted(String localDescription);
    }

    public void setCandidateGatheringStateListener(CandidateGatheringStateListener listener) {
        this.mCandidateGatheringStateListener = listener;
    }

    public void setBitrateParam(int param) {
        this.mBitrateParam = param;
        Log.i(TAG, "setBitrateParam: 0:5000, 1:10000, 2:15000, Bitrate is: " + mBitrateParam);
    }

    public int getBitrateParam() {
        return mBitrateParam;
    }

    /**
     * Returns 1920x1080 only for bitrate param 2; for 0, 1 or any other value it returns 1280x800.
     */
    public Pair<Integer, Integer> getVideoResolution() {
        Pair<Integer, Integer> resolution;
        if (mBitrateParam == 2) {
            resolution = new Pair<>(1920, 1080);
        } else {
            resolution = new Pair<>(1280, 800);
        }
        return resolution;
    }

    public boolean isWebRTCConnected() {
        return mIsWebRTCConnected;
    }

    /**
     * Must run before the remote stream arrives, because onAddStream attaches the video sink only
     * if mSurfaceView is already set. The renderer is initialised without a shared EGL context,
     * and the media overlay Z order lets it show above other surfaces.
     */
    public void initSurfaceView(SurfaceViewRenderer surfaceViewRenderer) {
        this.mSurfaceView = surfaceViewRenderer;
        this.mSurfaceView.init(null, null);
        this.mSurfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        this.mSurfaceView.setEnableHardwareScaler(true);
        this.mSurfaceView.setZOrderMediaOverlay(true);
    }

    /**
     * Value 1 enables the remote audio track and sets its volume to the ratio of the current to
     * the maximum music volume; any other value mutes it. Example: volume 6 with a maximum of 15
     * gives 6 × (1/15) = 0.4. It relies on mAudioTrack and mVolumeChangeReceiver, which exist only
     * after audio was set up for the session.
     */
    public void audioOnOff(int audioOnOff) {
        if (audioOnOff == 1) {
            mAudioTrack.setEnabled(true);
            double result = mVolumeChangeReceiver.getCurrentMusicVolume() * (1.0 / mVolumeChangeReceiver.getMaxMusicVolume());
            Log.i(TAG, "result is: " + result);
            mAudioTrack.setVolume(result);

        } else {
            mAudioTrack.setEnabled(false);
        }
    }

    public void enableAudio(boolean enableAudio) {
        this.mIsEnableAudio = enableAudio;
    }

    /**
     * PeerConnectionFactory处理打开媒体设备以及创建对等连接，创建一个全局PeerConnectionFactory实例
     */
    private void createPeerConnectionFactory() {
        // The factory is created once and reused until hangup disposes it and sets it to null.
        if (mPeerConnectionFactory != null) {
            return;
        }
        // Initialize the Peer Connection Factory globals.
        PeerConnectionFactory.InitializationOptions initializationOptions = PeerConnectionFactory.InitializationOptions.builder(UniteLAVIEApplication.getContext()).createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // Disabling the network monitor means the factory does not track network changes.
        options.disableNetworkMonitor = true;

        // Only a decoder factory is set, because every transceiver receives and none sends.
        DefaultVideoDecoderFactory videoDecoderFactory = new DefaultVideoDecoderFactory(null);

        mPeerConnectionFactory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoDecoderFactory(videoDecoderFactory)
                .createPeerConnectionFactory();
    }

    // Create PeerConnection

    /**
     * PeerConnection是实现与客户端机器之间的对等连接，处理ICE候选和流的连接丶PeerConnectionFactory实例来创建
     */
    private PeerConnection createPeerConnection() {
        Log.i(TAG, "Create PeerConnection ...");
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // The ICE server list is empty, so only local host candidates are gathered, with no STUN
        // or TURN.
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        // GATHER_ONCE lets gathering reach COMPLETE, which is the moment the full SDP is handed to
        // the gathering listener.
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE;
        configuration.iceConnectionReceivingTimeout = 20000;
        configuration.iceCandidatePoolSize = 0;
        configuration.iceServers = new ArrayList<>();
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // With TCP candidates disabled, only UDP candidates are gathered.
        configuration.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;

        PeerConnection peerConnection = mPeerConnectionFactory.createPeerConnection(configuration, mPeerConnectionObserver);
        if (peerConnection == null) {
            Log.e(TAG, "Failed to createPeerConnection !");
            return null;
        }

        // One receive-only init is shared by the video transceiver and, when audio is enabled, the
        // audio transceiver.
        RtpTransceiver.RtpTransceiverInit rtpInit = new RtpTransceiver
                .RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
        peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, rtpInit);
        if (mIsEnableAudio) {
            peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, rtpInit);
        }

        return peerConnection;
    }

    public void startPeerConnection() {
        // Registers the volume receiver first, when audio is enabled, so the volume can be read
        // when the audio track arrives.
        initVolumeChangeReceiver();
        createPeerConnectionFactory();
        // An existing connection is reused; hangup clears it, so each session after hangup gets a
        // new one.
        if (mPeerConnection == null) {
            mPeerConnection = createPeerConnection();
        }

        // The audio offer constraint follows the same flag that decides whether an audio
        // transceiver is added.
        String value = mIsEnableAudio ? "true" : "false";

        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", value));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        // Created before the offer so the offer includes a data-channel section, which send writes
        // to.
        mDataChannel = mPeerConnection.createDataChannel("testdatachannel", new DataChannel.Init());

        // The offer's SDP is rewritten to add the bandwidth line before it becomes the local
        // description. No remote description is involved yet; the answer arrives later through
        // handleRemoteMessage.
        mPeerConnection.createOffer(new SimpleSdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                String description;
                // Example: param 1 adds "b=AS:10000" to the video section; any value other than 0
                // or 1 falls through to 15000.
                switch (mBitrateParam) {
                    case 0:
                        description = setMediaBandWidth(sdp.description, TARGET_BITRATE_KBPS_LOW);
                        break;
                    case 1:
                        description = setMediaBandWidth(sdp.description, TARGET_BITRATE_KBPS_MID);
                        break;
                    default:
                        description = setMediaBandWidth(sdp.description, TARGET_BITRATE_KBPS_HIGH);
                        break;
                }
                Log.i(TAG, "onCreateSuccess: 0:5000, 1:10000, 2:15000, Bitrate is: " + mBitrateParam);
                // 创建一个会话描述对象
                SessionDescription sessionDescription = new SessionDescription(SessionDescription.Type.OFFER, description);
                // 设置此PeerConnection的本地会话描述，变化应用于PeerConnection，将设置为该PeerConnection的有效配置。
                mPeerConnection.setLocalDescription(new SimpleSdpObserver() {
                    @Override
                    public void onSetFailure(String error) {
                        super.onSetFailure(error);
                        // A failure to apply the rewritten offer is reported through the same
                        // onFailure callback as a failed offer or a failed ICE connection.
                        if (mWebRtcConnectChangeListener != null) {
                            mWebRtcConnectChangeListener.onFailure();
                        }
                    }
                }, sessionDescription);
            }

            @Override
            public void onCreateFailure(String string) {
                super.onCreateFailure(string);
                if (mWebRtcConnectChangeListener != null) {
                    mWebRtcConnectChangeListener.onFailure();
                }
            }
        }, constraints);
    }

    /**
     * Runs only when audio is enabled. The maximum volume is captured once, and each later volume
     * change rescales the track by current/max. Example: 10 of 15 gives about 0.667.
     */
    private void initVolumeChangeReceiver() {
        if (mIsEnableAudio) {
            mVolumeChangeReceiver = new VolumeChangeReceiver();
            mVolumeChangeReceiver.registerReceiver();
            int maxVolume = mVolumeChangeReceiver.getMaxMusicVolume();
            mVolumeChangeReceiver.setVolumeChangeListener(currentVolume -> {
                // The track is null until onAddStream assigns it, so volume changes before that
                // are ignored.
                if (mAudioTrack != null) {
                    double result = currentVolume * (1.0 / maxVolume);
                    Log.i(TAG, "result is: " + result);
                    mAudioTrack.setVolume(result);
                }
            });
        }
    }

    /**
     * Does nothing until a data channel exists, either created in startPeerConnection or replaced
     * by the remote one in onDataChannel.
     */
    public void send(String string) {
        if (mDataChannel != null) {
            // The message is sent as UTF-8 text (binary flag false), in a buffer of its own size:
            // a touch with several extra points is longer than 128 bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocate(string.getBytes().length);
            ((Buffer) byteBuffer).clear();
            // The bytes come from the platform default charset, and the buffer is exactly that
            // length.
            byteBuffer.put(string.getBytes());
            ((Buffer) byteBuffer).flip();
            // After the flip, position is 0 and the limit is the byte count, so the whole message
            // is sent; the false flag marks it as text rather than binary.
            DataChannel.Buffer buffer = new DataChannel.Buffer(byteBuffer, false);
            mDataChannel.send(buffer);
        }
    }

    /**
     * Only messages whose type is "answer", in any letter case, are acted on; other types are
     * dropped without a log.
     */
    public void handleRemoteMessage(JSONObject message) {
        String type = message.getString("type");
        if (WEBRTC_MSG_ANSWER.equalsIgnoreCase(type)) {
            onRemoteAnswerReceived(message);
        }
    }

    private void onRemoteAnswerReceived(JSONObject message) {
        // A message with no sdp field is ignored, leaving the connection waiting for an answer.
        String sdp = message.getString("sdp");
        if (sdp == null) {
            return;
        }
        Log.i(TAG, "remote description is: " + sdp);
        // Applying the answer completes the offer/answer exchange; success is only logged by the
        // base observer, and ICE state changes report the connection itself.
        mPeerConnection.setRemoteDescription(new SimpleSdpObserver() {
            @Override
            public void onSetFailure(String error) {
                super.onSetFailure(error);
                if (mWebRtcConnectChangeListener != null) {
                    mWebRtcConnectChangeListener.onFailure();
                }
            }
        }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    /**
     * The track and data channel are released before the peer connection is closed and disposed.
     * The factory is disposed and cleared, so the next start initializes a new factory. The
     * connect listener is also cleared, so it must be set again before reconnecting.
     */
    public void hangup() {
        if (mAudioTrack != null) {
            mAudioTrack.dispose();
            mAudioTrack = null;
        }
        if (mDataChannel != null) {
            mDataChannel.unregisterObserver();
            mDataChannel.dispose();
            mDataChannel = null;
        }
        if (mPeerConnection != null) {
            mPeerConnection.close();
            mPeerConnection.dispose();
            mPeerConnection = null;
        }
        // The renderer reference is dropped, so initSurfaceView must be called again before the
        // next session shows video.
        mSurfaceView = null;
        if (mPeerConnectionFactory != null) {
            mPeerConnectionFactory.dispose();
        }
        mPeerConnectionFactory = null;
        if (mVolumeChangeReceiver != null) {
            // The receiver is unregistered but its reference is kept; startPeerConnection replaces
            // it only when audio is enabled.
            mVolumeChangeReceiver.unregisterReceiver();
        }
        mWebRtcConnectChangeListener = null;
    }

    // Peer Connection Observer
    private final PeerConnection.Observer mPeerConnectionObserver = new PeerConnection.Observer() {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.i(TAG, "onSignalingChange: " + signalingState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            Log.i(TAG, "onIceConnectionChange: " + iceConnectionState);
            // Only CONNECTED and FAILED reach the listener; DISCONNECTED and CLOSED just clear the
            // flag.
            switch (iceConnectionState) {
                case CONNECTED:
                    mIsWebRTCConnected = true;
                    if (mWebRtcConnectChangeListener != null) {
                        // Clears the last rendered image before reporting the connection, and only
                        // when a listener is set. It uses mSurfaceView, so initSurfaceView must
                        // have run.
                        mSurfaceView.clearImage();
                        mWebRtcConnectChangeListener.onConnected();
                    }
                    break;
                case DISCONNECTED:
                case CLOSED:
                    mIsWebRTCConnected = false;
                    break;
                case FAILED:
                    mIsWebRTCConnected = false;
                    if (mWebRtcConnectChangeListener != null) {
                        mWebRtcConnectChangeListener.onFailure();
                    }
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            Log.i(TAG, "onIceConnectionChange: " + b);
        }

        //获取连接甶标识
        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Log.i(TAG, "onIceGatheringChange: " + iceGatheringState);
            // Candidates are never sent one by one (onIceCandidate only logs), so the local
            // description read at COMPLETE is the full SDP with every gathered candidate, and that
            // is what goes out for signaling.
            if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                SessionDescription localDescription = mPeerConnection.getLocalDescription();
                Log.i(TAG, "onIceGatheringChange: " + localDescription.description);
                if (mCandidateGatheringStateListener != null) {
                    mCandidateGatheringStateListener.onCompleted(localDescription.description);
                }
            }
        }

        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            Log.i(TAG, "onIceCandidate: " + iceCandidate);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            // Passes the removed candidates back to the same connection.
            mPeerConnection.removeIceCandidates(iceCandidates);
        }

        // 添加流
        @Override
        public void onAddStream(MediaStream mediaStream) {
            Log.i(TAG, "onAddStream: " + mediaStream.videoTracks.size());
            // Audio setup here depends on the stored audio switch preference, and only the first
            // audio and video tracks of the stream are used. The volume ratio relies on
            // mVolumeChangeReceiver, which startPeerConnection creates only when audio is enabled.
            boolean isAudio = SharedPreferencesUtil.getBoolean(UniteLAVIEApplication.getContext(), Constants.AUDIO_SWITCH, false);
            if (isAudio) {
                mAudioTrack = mediaStream.audioTracks.get(0);
                mAudioTrack.setEnabled(true);
                double result = mVolumeChangeReceiver.getCurrentMusicVolume() * (1.0 / mVolumeChangeReceiver.getMaxMusicVolume());
                mAudioTrack.setVolume(result);
            }
            VideoTrack remoteVideoTrack = mediaStream.videoTracks.get(0);
            remoteVideoTrack.setEnabled(true);
            // A new proxy sink is made for each stream. If no renderer is set yet, the proxy keeps
            // a null target and drops frames.
            ProxyVideoSink videoSink = new ProxyVideoSink();
            if (mSurfaceView != null) {
                videoSink.setTarget(mSurfaceView);
            }
            remoteVideoTrack.addSink(videoSink);
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            Log.i(TAG, "onRemoveStream");
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            // A channel opened by the remote side replaces the local one, so later send calls use
            // it. Incoming messages are decoded as UTF-8 and only logged.
            mDataChannel = dataChannel;
            mDataChannel.registerObserver(new DataChannel.Observer() {
                @Override
                public void onBufferedAmountChange(long l) {

                }

                @Override
                public void onStateChange() {

                }

                @Override
                public void onMessage(DataChannel.Buffer buffer) {
                    CharBuffer decode = StandardCharsets.UTF_8.decode(buffer.data);
                    String receiveMsg = decode.toString();
                    Log.i(TAG, "receive msg is: " + receiveMsg);
                }
            });

        }

        @Override
        public void onRenegotiationNeeded() {
            Log.i(TAG, "onRenegotiationNeeded");
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {

        }
    };

    /**
     * Forwards frames to a swappable target. Both methods are synchronized, so a target change
     * never races with a frame being delivered on the WebRTC thread. Frames are dropped while the
     * target is null.
     */
    public static class ProxyVideoSink implements VideoSink {
        private VideoSink mTarget;

        @Override
        synchronized public void onFrame(VideoFrame videoFrame) {
            if (mTarget == null) {
                Log.d(TAG, "Dropping frame in proxy because target is null.");
                return;
            }
            mTarget.onFrame(videoFrame);
        }

        synchronized void setTarget(VideoSink target) {
            this.mTarget = target;
        }
    }

    //SdpObservers
    public static class SimpleSdpObserver implements SdpObserver {

        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Log.i(TAG, "SdpObserver: onCreateSuccess !");
        }

        @Override
        public void onSetSuccess() {
            Log.i(TAG, "SdpObserver: onSetSuccess");
        }

        @Override
        public void onCreateFailure(String string) {
            Log.e(TAG, "SdpObserver onCreateFailure: " + string);
        }

        @Override
        public void onSetFailure(String string) {
            Log.e(TAG, "SdpObserver onSetFailure: " + string);
        }
    }

    /**
     * Adds or replaces a b=AS line (in kbps) in the first m=video section only; without a video
     * section, the SDP is returned unchanged.
     */
    private String setMediaBandWidth(String sdpDescription, int bandwidth) {
        // Splitting on "\n" leaves each line's trailing "\r", which is why the new line ends in
        // "\r" and each line is joined back with "\n", keeping CRLF endings.
        String[] lines = sdpDescription.split("\n");
        int videoMLineIndex = -1;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].startsWith("m=video")) {
                videoMLineIndex = i;
                break;
            }
        }
        if (-1 == videoMLineIndex) {
            return sdpDescription;
        }

        int mIndex = videoMLineIndex + 1;
        while (lines[mIndex].startsWith("i=") ||
                lines[mIndex].startsWith("c=")) {
            mIndex++;
        }
        boolean insertNew = true;
        String bbdLine = "b=AS:" + bandwidth + "\r";
        // If a line starting with b already sits there, it is overwritten in place instead of a
        // second one being added.
        if (lines[mIndex].startsWith("b")) {
            insertNew = false;
            lines[mIndex] = bbdLine;
        }
        StringBuilder newSdpDescription = new StringBuilder();
        if (insertNew) {
            for (int i = 0; i < mIndex; i++) {
                newSdpDescription.append(lines[i]).append("\n");
            }
            newSdpDescription.append(bbdLine).append("\n");
            for (int i = mIndex; i < lines.length; i++) {
                newSdpDescription.append(lines[i]).append("\n");
            }
        } else {
            for (String line : lines) {
                newSdpDescription.append(line).append("\n");
            }
        }
        return newSdpDescription.toString();

    }

}
