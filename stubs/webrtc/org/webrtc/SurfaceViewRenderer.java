// Plain stand-in for the WebRTC library (its native engine can't run on the JVM).
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceView;

/**
 * Keeps its settings in fields; frames are not drawn, only their geometry is tracked. The first
 * frame after init or clearImage is logged under tag "SurfaceViewRenderer" as "first frame WxH".
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    private static final String TAG = "SurfaceViewRenderer";

    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean enableHardwareScaler;
    private boolean mirror;
    private boolean initialized;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (this) {
            this.rendererEvents = rendererEvents;
            this.initialized = true;
            this.firstFrameRendered = false;
            this.frameWidth = 0;
            this.frameHeight = 0;
            this.frameRotation = 0;
        }
    }

    public void release() {
        synchronized (this) {
            initialized = false;
            rendererEvents = null;
        }
    }

    /**
     * Only stores the value; the real WebRTC renderer also requests a new layout so the scaling
     * takes effect.
     */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    /**
     * Only stores the flag; the real renderer also sets the surface buffer to the frame size when
     * this is enabled.
     */
    public void setEnableHardwareScaler(boolean enabled) {
        this.enableHardwareScaler = enabled;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /** Drops the last frame; the next frame counts as a first frame again. */
    public void clearImage() {
        synchronized (this) {
            firstFrameRendered = false;
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean first;
        boolean resized;
        synchronized (this) {
            if (!initialized) {
                return;
            }
            events = rendererEvents;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            resized = frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight
                    || frame.getRotation() != frameRotation;
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
            frameRotation = frame.getRotation();
        }
        if (first) {
            Log.i(TAG, "first frame " + frame.getRotatedWidth() + "x" + frame.getRotatedHeight());
        }
        if (events != null) {
            if (first) {
                events.onFirstFrameRendered();
            }
            if (resized) {
                events.onFrameResolutionChanged(frameWidth, frameHeight, frameRotation);
            }
        }
    }
}
