// Plain stand-in for the WebRTC library (its native engine can't run on the JVM).
package org.webrtc;

public class IceCandidate {

    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        // The library also appends serverUrl and adapterType.
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
