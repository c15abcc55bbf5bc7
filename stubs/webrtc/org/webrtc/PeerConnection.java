// Plain stand-in for the WebRTC library (its native engine can't run on the JVM).
package org.webrtc;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Offerer side of a Unified Plan connection. The offer SDP is built from the added transceivers
 * and data channels; setting it gathers one UDP host candidate per m-section (a real bound
 * socket on the first non-loopback IPv4 address, none if there is no such address); a matching
 * answer with ICE credentials connects the session, surfaces the answer's msid streams through
 * the observer and opens the data channels. No media flows: once connected, each remote video
 * track hands its sinks one 1920x1080 frame (no pixels). Observer and SdpObserver callbacks
 * run on the factory's signaling thread; none are delivered after close().
 */
public class PeerConnection {

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    public enum PeerConnectionState {
        NEW,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        FAILED,
        CLOSED
    }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        CLOSED
    }

    public enum TcpCandidatePolicy {
        ENABLED,
        DISABLED
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE
    }

    public enum SdpSemantics {
        UNIFIED_PLAN
    }

    /** STUN/TURN servers are not contacted; the app passes none. */
    public static class IceServer {
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public int iceConnectionReceivingTimeout = -1;
        public int iceCandidatePoolSize;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {

        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    private static final String CRLF = "\r\n";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ICE_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private final PeerConnectionFactory factory;
    /**
     * The configuration is kept but never read, so the TCP, gathering-policy, receiving-timeout
     * and pool-size settings have no effect here; the library applies them to ICE.
     */
    private final RTCConfiguration config;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final List<DataChannel> dataChannels = new CopyOnWriteArrayList<>();
    private final List<DatagramSocket> sockets = new CopyOnWriteArrayList<>();
    private final List<String> remoteCandidates = new CopyOnWriteArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final String iceUfrag = randomIceString(4);
    private final String icePwd = randomIceString(24);
    private final String fingerprint = randomFingerprint();
    private int sessionVersion = 2;
    private int nextMid;
    private String dataMid;
    private List<IceCandidate> gatheredCandidates;

    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile boolean dataTransportReady;
    private volatile boolean closed;
    private volatile boolean disposed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    // ---- media and data setup -------------------------------------------------------------

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType,
                                         RtpTransceiver.RtpTransceiverInit init) {
        if (closed) {
            throw new IllegalStateException("C++ addTransceiver failed: PeerConnection is closed.");
        }
        RtpTransceiver.RtpTransceiverDirection direction = init == null
                ? RtpTransceiver.RtpTransceiverDirection.SEND_RECV : init.getDirection();
        RtpTransceiver transceiver = newTransceiver(mediaType, direction);
        transceivers.add(transceiver);
        post(observer::onRenegotiationNeeded);
        return transceiver;
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) {
            return null;
        }
        // The Init is ignored; the library applies its ordered, retransmit, negotiated and id
        // settings to the channel.
        DataChannel channel = new DataChannel(label);
        dataChannels.add(channel);
        if (dataTransportReady) {
            post(() -> channel.setState(DataChannel.State.OPEN));
        } else if (dataChannels.size() == 1) {
            post(observer::onRenegotiationNeeded);
        }
        return channel;
    }

    // ---- offer / answer ---------------------------------------------------------------------

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.signalingThread.execute(() -> {
            if (closed) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            // Only the OfferToReceiveAudio and OfferToReceiveVideo constraints are read. Any other
            // key, such as IceRestart, is ignored, so the ICE credentials never change.
            applyOfferToReceive(constraints);
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildOffer()));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.signalingThread.execute(() -> {
            String error;
            if (closed) {
                error = "SetLocalDescription called when PeerConnection is closed.";
            } else if (sdp == null || sdp.description == null) {
                error = "SessionDescription is NULL.";
            } else if (sdp.type != SessionDescription.Type.OFFER) {
                error = "Failed to set local " + sdp.type + " sdp: Called in wrong state: " + signalingState;
            } else if (!sdp.description.startsWith("v=0")) {
                error = "Failed to parse SessionDescription. Expect line: v=";
            } else {
                error = null;
            }
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            localDescription = sdp;
            setSignalingState(SignalingState.HAVE_LOCAL_OFFER);
            sdpObserver.onSetSuccess();
            gatherCandidates();
        });
    }

    /** The last local description set, including the candidates gathered so far. */
    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.signalingThread.execute(() -> {
            String error = checkRemoteAnswer(sdp);
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            applyRemoteAnswer(sdp, sdpObserver);
        });
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        if (closed || remoteDescription == null) {
            return false;
        }
        for (IceCandidate candidate : candidates) {
            String sdp = candidate.sdp.startsWith("a=") ? candidate.sdp.substring(2) : candidate.sdp;
            remoteCandidates.remove(sdp);
        }
        return true;
    }

    // ---- teardown ---------------------------------------------------------------------------

    /** Reports CLOSED to the observer and closes the data channels and sockets; blocks until done. */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        runAndWait(() -> {
            signalingState = SignalingState.CLOSED;
            observer.onSignalingChange(SignalingState.CLOSED);
            iceConnectionState = IceConnectionState.CLOSED;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
            for (DataChannel channel : dataChannels) {
                channel.setState(DataChannel.State.CLOSED);
            }
            for (DatagramSocket socket : sockets) {
                socket.close();
            }
            sockets.clear();
        });
    }

    /** Closes if needed, then frees the receivers' tracks. */
    public void dispose() {
        close();
        if (disposed) {
            return;
        }
        disposed = true;
        for (RtpTransceiver transceiver : transceivers) {
            MediaStreamTrack track = transceiver.getReceiver().track();
            if (!track.isDisposed()) {
                track.dispose();
            }
        }
        transceivers.clear();
        dataChannels.clear();
        synchronized (remoteStreams) {
            remoteStreams.clear();
        }
    }

    // ---- internals --------------------------------------------------------------------------

    private RtpTransceiver newTransceiver(MediaStreamTrack.MediaType mediaType,
                                          RtpTransceiver.RtpTransceiverDirection direction) {
        String trackId = UUID.randomUUID().toString();
        MediaStreamTrack track = mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO
                ? new VideoTrack(trackId) : new AudioTrack(trackId);
        return new RtpTransceiver(mediaType, direction, new RtpReceiver(UUID.randomUUID().toString(), track));
    }

    /** Legacy OfferToReceiveAudio/Video "true": adds a receive-only transceiver if none of that kind exists. */
    private void applyOfferToReceive(MediaConstraints constraints) {
        if (constraints == null) {
            return;
        }
        List<MediaConstraints.KeyValuePair> pairs = new ArrayList<>(constraints.mandatory);
        pairs.addAll(constraints.optional);
        for (MediaConstraints.KeyValuePair pair : pairs) {
            MediaStreamTrack.MediaType type;
            if ("OfferToReceiveAudio".equals(pair.getKey())) {
                type = MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
            } else if ("OfferToReceiveVideo".equals(pair.getKey())) {
                type = MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
            } else {
                continue;
            }
            if (!"true".equalsIgnoreCase(pair.getValue())) {
                continue;
            }
            boolean present = false;
            for (RtpTransceiver transceiver : transceivers) {
                present |= transceiver.getMediaType() == type;
            }
            if (!present) {
                transceivers.add(newTransceiver(type, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
            }
        }
    }

    private String buildOffer() {
        List<String> mids = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mid == null) {
                transceiver.mid = String.valueOf(nextMid++);
            }
            mids.add(transceiver.mid);
        }
        if (!dataChannels.isEmpty()) {
            if (dataMid == null) {
                dataMid = String.valueOf(nextMid++);
            }
            mids.add(dataMid);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("v=0").append(CRLF);
        sb.append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1").append(CRLF);
        sb.append("s=-").append(CRLF);
        sb.append("t=0 0").append(CRLF);
        if (!mids.isEmpty()) {
            sb.append("a=group:BUNDLE ").append(String.join(" ", mids)).append(CRLF);
        }
        sb.append("a=extmap-allow-mixed").append(CRLF);
        sb.append("a=msid-semantic: WMS").append(CRLF);
        for (RtpTransceiver transceiver : transceivers) {
            boolean video = transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
            // The codec lists are fixed (VP8 and one H264 profile for video, opus for audio)
            // whatever the factory holds; the library offers every codec its encoder and decoder
            // factories support.
            sb.append("m=").append(video ? "video 9 UDP/TLS/RTP/SAVPF 96 102" : "audio 9 UDP/TLS/RTP/SAVPF 111").append(CRLF);
            appendTransport(sb, transceiver.mid, true);
            sb.append("a=").append(transceiver.getDirection().sdp).append(CRLF);
            sb.append("a=rtcp-mux").append(CRLF);
            if (video) {
                sb.append("a=rtcp-rsize").append(CRLF);
                appendCodec(sb, 96, "VP8/90000", null);
                appendCodec(sb, 102, "H264/90000",
                        "level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f");
            } else {
                sb.append("a=rtpmap:111 opus/48000/2").append(CRLF);
                sb.append("a=rtcp-fb:111 transport-cc").append(CRLF);
                sb.append("a=fmtp:111 minptime=10;useinbandfec=1").append(CRLF);
            }
        }
        if (dataMid != null) {
            sb.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel").append(CRLF);
            appendTransport(sb, dataMid, false);
            sb.append("a=sctp-port:5000").append(CRLF);
            sb.append("a=max-message-size:262144").append(CRLF);
        }
        return sb.toString();
    }

    private void appendTransport(StringBuilder sb, String mid, boolean rtp) {
        sb.append("c=IN IP4 0.0.0.0").append(CRLF);
        if (rtp) {
            sb.append("a=rtcp:9 IN IP4 0.0.0.0").append(CRLF);
        }
        sb.append("a=ice-ufrag:").append(iceUfrag).append(CRLF);
        sb.append("a=ice-pwd:").append(icePwd).append(CRLF);
        sb.append("a=ice-options:trickle").append(CRLF);
        sb.append("a=fingerprint:sha-256 ").append(fingerprint).append(CRLF);
        sb.append("a=setup:actpass").append(CRLF);
        sb.append("a=mid:").append(mid).append(CRLF);
    }

    private static void appendCodec(StringBuilder sb, int pt, String rtpmap, String fmtp) {
        sb.append("a=rtpmap:").append(pt).append(' ').append(rtpmap).append(CRLF);
        for (String fb : new String[]{"goog-remb", "transport-cc", "ccm fir", "nack", "nack pli"}) {
            sb.append("a=rtcp-fb:").append(pt).append(' ').append(fb).append(CRLF);
        }
        if (fmtp != null) {
            sb.append("a=fmtp:").append(pt).append(' ').append(fmtp).append(CRLF);
        }
    }

    /** Runs on the signaling thread right after a successful setLocalDescription. */
    private void gatherCandidates() {
        List<Section> sections = parse(localDescription.description).sections;
        if (gatheredCandidates != null) {
            // Gathering already finished for these ICE credentials; just carry the candidates over.
            localDescription = withCandidates(localDescription, gatheredCandidates);
            return;
        }
        fire(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        InetAddress host = hostAddress();
        List<IceCandidate> candidates = new ArrayList<>();
        // This gathers at most one host UDP candidate per m-section, synchronously, on one IPv4
        // address; the library gathers on every usable interface, also asks the configured
        // STUN/TURN servers, and reports candidates as they arrive.
        for (int i = 0; i < sections.size() && host != null && !closed; i++) {
            Section section = sections.get(i);
            if ("0".equals(section.port)) {
                continue;
            }
            try {
                DatagramSocket socket = new DatagramSocket(0, host);
                sockets.add(socket);
                String ip = host.getHostAddress();
                String foundation = Integer.toUnsignedString(("udp" + ip).hashCode());
                String sdp = "candidate:" + foundation + " 1 udp 2130706431 " + ip + " "
                        + socket.getLocalPort() + " typ host generation 0 network-id 1";
                candidates.add(new IceCandidate(section.mid, i, sdp));
            } catch (IOException e) {
                // No candidate for this m-section.
            }
        }
        gatheredCandidates = candidates;
        localDescription = withCandidates(localDescription, candidates);
        for (IceCandidate candidate : candidates) {
            fire(() -> observer.onIceCandidate(candidate));
        }
        fire(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    private static InetAddress hostAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address;
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // No usable interface.
        }
        return null;
    }

    /** Adds a=candidate lines at the end of their m-sections and points m=/c= at the candidate. */
    private static SessionDescription withCandidates(SessionDescription sdp, List<IceCandidate> candidates) {
        if (candidates.isEmpty()) {
            return sdp;
        }
        StringBuilder out = new StringBuilder();
        int section = -1;
        IceCandidate current = null;
        for (String line : sdp.description.split("\r?\n")) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("m=")) {
                appendCandidate(out, current);
                section++;
                current = null;
                for (IceCandidate candidate : candidates) {
                    if (candidate.sdpMLineIndex == section) {
                        current = candidate;
                    }
                }
                String[] parts = line.split(" ", 3);
                if (current != null && parts.length == 3) {
                    line = parts[0] + " " + current.sdp.split(" ")[5] + " " + parts[2];
                }
            } else if (current != null && line.startsWith("c=IN IP4 ")) {
                line = "c=IN IP4 " + current.sdp.split(" ")[4];
            }
            out.append(line).append(CRLF);
        }
        appendCandidate(out, current);
        return new SessionDescription(sdp.type, out.toString());
    }

    private static void appendCandidate(StringBuilder out, IceCandidate candidate) {
        if (candidate != null) {
            out.append("a=").append(candidate.sdp).append(CRLF);
        }
    }

    private String checkRemoteAnswer(SessionDescription sdp) {
        if (closed) {
            return "SetRemoteDescription called when PeerConnection is closed.";
        }
        if (sdp == null || sdp.description == null) {
            return "SessionDescription is NULL.";
        }
        String what = "Failed to set remote " + sdp.type.name().toLowerCase() + " sdp: ";
        if (sdp.type == SessionDescription.Type.OFFER) {
            return what + "this stand-in only supports being the offerer.";
        }
        if (signalingState != SignalingState.HAVE_LOCAL_OFFER) {
            return what + "Called in wrong state: " + signalingState;
        }
        if (!sdp.description.startsWith("v=")) {
            return "Failed to parse SessionDescription. Expect line: v=";
        }
        Sdp remote = parse(sdp.description);
        List<Section> local = parse(localDescription.description).sections;
        if (remote.sections.size() != local.size()) {
            return what + "The order of m-lines in answer doesn't match order in offer. Rejecting answer.";
        }
        for (int i = 0; i < local.size(); i++) {
            Section section = remote.sections.get(i);
            if (!section.media.equals(local.get(i).media)) {
                return what + "The order of m-lines in answer doesn't match order in offer. Rejecting answer.";
            }
            if (!"0".equals(section.port)
                    && (section.attr("ice-ufrag:", remote.session) == null
                    || section.attr("ice-pwd:", remote.session) == null)) {
                return what + "Called with SDP without ice-ufrag and ice-pwd.";
            }
        }
        return null;
    }

    /** Runs on the signaling thread once the answer has been checked. */
    private void applyRemoteAnswer(SessionDescription sdp, SdpObserver sdpObserver) {
        Sdp remote = parse(sdp.description);
        List<Section> local = parse(localDescription.description).sections;
        remoteDescription = sdp;
        boolean dataAccepted = false;
        List<RtpReceiver> receivers = new ArrayList<>();
        List<MediaStream[]> receiverStreams = new ArrayList<>();
        List<MediaStream> addedStreams = new ArrayList<>();
        for (int i = 0; i < remote.sections.size(); i++) {
            Section section = remote.sections.get(i);
            if ("0".equals(section.port)) {
                continue;
            }
            for (String line : section.lines) {
                if (line.startsWith("a=candidate:")) {
                    remoteCandidates.add(line.substring(2));
                }
            }
            if ("application".equals(section.media)) {
                dataAccepted = true;
                continue;
            }
            String direction = section.direction();
            RtpTransceiver transceiver = transceiverFor(local.get(i).mid);
            if (transceiver == null || !("sendrecv".equals(direction) || "sendonly".equals(direction))) {
                continue;
            }
            RtpReceiver receiver = transceiver.getReceiver();
            List<MediaStream> streams = new ArrayList<>();
            synchronized (remoteStreams) {
                for (String streamId : section.streamIds()) {
                    MediaStream stream = remoteStreams.get(streamId);
                    if (stream == null) {
                        stream = new MediaStream(streamId);
                        remoteStreams.put(streamId, stream);
                        addedStreams.add(stream);
                    }
                    if (!stream.audioTracks.contains(receiver.track())
                            && !stream.videoTracks.contains(receiver.track())) {
                        stream.addTrack(receiver.track());
                    }
                    streams.add(stream);
                }
            }
            receivers.add(receiver);
            receiverStreams.add(streams.toArray(new MediaStream[0]));
        }
        setSignalingState(SignalingState.STABLE);
        for (int i = 0; i < receivers.size(); i++) {
            RtpReceiver receiver = receivers.get(i);
            MediaStream[] streams = receiverStreams.get(i);
            fire(() -> observer.onAddTrack(receiver, streams));
        }
        for (MediaStream stream : addedStreams) {
            fire(() -> observer.onAddStream(stream));
        }
        sdpObserver.onSetSuccess();
        // The connection counts as up at once, with no connectivity checks against the answer's
        // candidates; the library reaches CONNECTED only after its STUN checks and the DTLS
        // handshake succeed.
        if (iceConnectionState == IceConnectionState.NEW) {
            setIceConnectionState(IceConnectionState.CHECKING);
            fire(() -> observer.onConnectionChange(PeerConnectionState.CONNECTING));
            fire(() -> observer.onIceConnectionReceivingChange(true));
            setIceConnectionState(IceConnectionState.CONNECTED);
            fire(() -> observer.onConnectionChange(PeerConnectionState.CONNECTED));
            for (RtpReceiver receiver : receivers) {
                if (receiver.track() instanceof VideoTrack && !closed) {
                    ((VideoTrack) receiver.track()).deliver(new VideoFrame(1920, 1080, 0, System.nanoTime()));
                }
            }
        }
        // Channels open as soon as the answer accepts the application section; the library waits
        // for the SCTP association over DTLS.
        if (dataAccepted && !closed) {
            dataTransportReady = true;
            for (DataChannel channel : dataChannels) {
                channel.setState(DataChannel.State.OPEN);
            }
        }
    }

    private RtpTransceiver transceiverFor(String mid) {
        for (RtpTransceiver transceiver : transceivers) {
            if (mid != null && mid.equals(transceiver.mid)) {
                return transceiver;
            }
        }
        return null;
    }

    private void setSignalingState(SignalingState state) {
        if (signalingState != state && !closed) {
            signalingState = state;
            fire(() -> observer.onSignalingChange(state));
        }
    }

    private void setIceConnectionState(IceConnectionState state) {
        if (!closed) {
            iceConnectionState = state;
            fire(() -> observer.onIceConnectionChange(state));
        }
    }

    /** Calls the observer now (on the signaling thread) unless the connection has been closed. */
    private void fire(Runnable callback) {
        if (!closed) {
            callback.run();
        }
    }

    private void post(Runnable callback) {
        factory.signalingThread.execute(() -> fire(callback));
    }

    private void runAndWait(Runnable task) {
        if (factory.isSignalingThread()) {
            task.run();
            return;
        }
        Future<?> future = factory.signalingThread.submit(task);
        try {
            // This gives up after five seconds, so close() can return before CLOSED is reported;
            // the library's close blocks until its signaling thread has finished.
            future.get(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (TimeoutException e) {
            // The signaling thread is stuck in an observer callback; the task still runs later.
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    private static String randomIceString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(ICE_CHARS.charAt(RANDOM.nextInt(ICE_CHARS.length())));
        }
        return sb.toString();
    }

    /** Fingerprint of a per-connection random certificate stand-in. */
    private static String randomFingerprint() {
        // These are random bytes, not a hash of any certificate, since no DTLS handshake takes
        // place.
        byte[] digest = new byte[32];
        RANDOM.nextBytes(digest);
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    // ---- minimal SDP reading ----------------------------------------------------------------

    private static final class Sdp {
        final List<String> session = new ArrayList<>();
        final List<Section> sections = new ArrayList<>();
    }

    private static final class Section {
        final String media;
        final String port;
        final List<String> lines = new ArrayList<>();
        String mid;

        Section(String mLine) {
            String[] parts = mLine.substring(2).split(" ");
            media = parts[0];
            port = parts.length > 1 ? parts[1] : "0";
        }

        /** Value of "a=<name>" in this section, else at session level, else null. */
        String attr(String name, List<String> session) {
            for (List<String> scope : List.of(lines, session)) {
                for (String line : scope) {
                    if (line.startsWith("a=" + name)) {
                        return line.substring(2 + name.length());
                    }
                }
            }
            return null;
        }

        String direction() {
            for (String line : lines) {
                switch (line) {
                    case "a=sendrecv":
                    case "a=sendonly":
                    case "a=recvonly":
                    case "a=inactive":
                        return line.substring(2);
                    default:
                        break;
                }
            }
            return "sendrecv";
        }

        /** Stream ids from a=msid lines, else from a=ssrc msid/mslabel attributes; "-" means none. */
        Set<String> streamIds() {
            Set<String> ids = new LinkedHashSet<>();
            for (String line : lines) {
                if (line.startsWith("a=msid:")) {
                    ids.add(line.substring("a=msid:".length()).trim().split(" ")[0]);
                }
            }
            if (ids.isEmpty()) {
                for (String line : lines) {
                    if (line.startsWith("a=ssrc:")) {
                        String[] parts = line.split(" ", 2);
                        if (parts.length == 2 && parts[1].startsWith("msid:")) {
                            ids.add(parts[1].substring("msid:".length()).trim().split(" ")[0]);
                        } else if (parts.length == 2 && parts[1].startsWith("mslabel:")) {
                            ids.add(parts[1].substring("mslabel:".length()).trim());
                        }
                    }
                }
            }
            ids.remove("-");
            ids.remove("");
            return ids;
        }
    }

    private static Sdp parse(String text) {
        Sdp sdp = new Sdp();
        Section current = null;
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.startsWith("m=")) {
                current = new Section(line);
                sdp.sections.add(current);
            } else if (current == null) {
                sdp.session.add(line);
            } else {
                current.lines.add(line);
                if (line.startsWith("a=mid:")) {
                    current.mid = line.substring("a=mid:".length());
                }
            }
        }
        return sdp;
    }
}
