// Plain stand-in for the WebRTC library (its native engine can't run on the JVM).
package org.webrtc;

/**
 * This holds only these types, unlike the real class with many helpers.
 */
public class RendererCommon {

    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }

    public interface RendererEvents {

        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
