// Plain stand-in for the WebRTC library (its native engine can't run on the JVM).
package org.webrtc;

public interface VideoSink {

    void onFrame(VideoFrame frame);
}
