// Plain stand-in for the WebRTC library (its native engine can't run on the JVM).
package org.webrtc;

/**
 * Offers only id and track, unlike the real receiver's parameters and observer.
 */
public class RtpReceiver {

    private final String id;
    private final MediaStreamTrack track;

    RtpReceiver(String id, MediaStreamTrack track) {
        this.id = id;
        this.track = track;
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
