/*
 * Packages one touch sample with the pixel size it refers to. Each constructor fills the same
 * fields: the size comes from a given width-height pair or from a video view's current size, and
 * the position from raw floats or a MotionEvent. The view-based constructors subtract the view's
 * position, so coordinates become relative to the view, while the pair-based ones keep the input
 * coordinates unchanged. Pointer 0 goes into X and Y, and any further pointers go into the extra
 * list.
 */
package com.talraro.unitelavie.hid;

import android.graphics.Point;
import android.util.Pair;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.SurfaceViewRenderer;

public class HIDEventAxisData {

    public static final int SERVER_ROTATION_TYPE_LANDSCAPE = 1;
    public static final int SERVER_ROTATION_TYPE_PORTRAIT = 2;
    public static final int SERVER_ROTATION_TYPE_REVERSE_LANDSCAPE = 3;
    public static final int SERVER_ROTATION_TYPE_REVERSE_PORTRAIT = 4;

    /**
     * Every constructor sets this to 0 rather than to one of the rotation codes above.
     */
    public int m_CurrentOrientation = 0;

    /**
     * Stays at (0,0) when the pair or view passed in is null.
     */
    public Point ScrPixelLength = new Point();

    public float X = 0.0f;

    public float Y = 0.0f;

    public List<Point> m_ExtraTouchPoints = new ArrayList<Point>();

    public HIDEventAxisData(float x, float y, Pair<Integer, Integer> resolution) {
        m_CurrentOrientation = 0;
        if (resolution != null) {
            ScrPixelLength.x = resolution.first.intValue();
            ScrPixelLength.y = resolution.second.intValue();
        }
        X = x;
        Y = y;
    }

    public HIDEventAxisData(float x, float y, SurfaceViewRenderer remote_video_view) {
        m_CurrentOrientation = 0;
        if (remote_video_view != null) {
            ScrPixelLength.x = remote_video_view.getWidth();
            ScrPixelLength.y = remote_video_view.getHeight();
        }
        // With the view at x=100, a touch at 150 gives X=50; a null view leaves x unchanged.
        X = x - (remote_video_view != null ? remote_video_view.getX() : 0);
        Y = y - (remote_video_view != null ? remote_video_view.getY() : 0);
    }

    public HIDEventAxisData(MotionEvent event, Pair<Integer, Integer> resolution) {
        m_CurrentOrientation = 0;
        if (resolution != null) {
            ScrPixelLength.x = resolution.first.intValue();
            ScrPixelLength.y = resolution.second.intValue();
        }
        X = event.getX();
        Y = event.getY();
        // Starts at 1 because pointer 0 is already in X and Y, so a single-finger event adds
        // nothing.
        for(int i=1; i< event.getPointerCount(); ++i){
            Point p = new Point((int)event.getX(i), (int)event.getY(i));
            m_ExtraTouchPoints.add(p);
        }
    }

    /**
     * The activity argument is never read.
     */
    public HIDEventAxisData(MotionEvent event, AppCompatActivity activity, SurfaceViewRenderer remote_video_view) {
        m_CurrentOrientation = 0;
        float left = 0, top = 0;
        if (remote_video_view != null) {
            ScrPixelLength.x = remote_video_view.getWidth();
            ScrPixelLength.y = remote_video_view.getHeight();
            left = remote_video_view.getX();
            top = remote_video_view.getY();
        }
        // Every point, the extra ones too, is shifted to the view's own origin.
        X = event.getX() - left;
        Y = event.getY() - top;
        for(int i=1; i< event.getPointerCount(); ++i){
            // The shift happens before the int cast, so 150.7 minus 100 gives 50.
            Point p = new Point((int)(event.getX(i) - left), (int)(event.getY(i) - top));
            m_ExtraTouchPoints.add(p);
        }
    }
}
