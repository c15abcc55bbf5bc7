// Plain stand-in for the WebRTC library (its native engine can't run on the JVM).
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {

    public final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * This is package-private and only updates the lists; the library's public addTrack also
     * updates the native stream.
     */
    void addTrack(MediaStreamTrack track) {
        if (track instanceof AudioTrack) {
            audioTracks.add((AudioTrack) track);
        } else if (track instanceof VideoTrack) {
            videoTracks.add((VideoTrack) track);
        }
    }

    @Override
    public String toString() {
        return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
