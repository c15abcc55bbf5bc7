// Plain stand-in for the WebRTC library (its native engine can't run on the JVM).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

    private volatile double volume = 1.0;

    AudioTrack(String id) {
        super(id);
    }

    @Override
    public String kind() {
        return "audio";
    }

    /** Playout gain, 0 to 10. */
    public void setVolume(double volume) {
        checkTrackExists();
        if (volume < 0 || volume > 10) {
            throw new IllegalArgumentException("Volume must be between 0 and 10: " + volume);
        }
        // This only stores the volume; the library applies it to native playout.
        this.volume = volume;
    }
}
