/*
 * Wraps a MotionEvent and maps its points onto the motion plane for the current orientation.
 * Initialize must be called before getX, getY or getPointerList are read. Until then the primary
 * point is 0,0 and the list is empty, and a second call appends every pointer again. The action,
 * the main pointer ID and the pressure are read directly from the wrapped event.
 */
package com.lenovo.spacedeskmodule;

import android.graphics.Point;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

class SAMotionEvent {

    private final MotionEvent m_Event;
    private final int m_CurrentOrientation;
    private final int m_MotionPlaneWidth;
    private final int m_MotionPlaneHeight;
    private final List<SAMotionPointer> m_PointerList = new ArrayList<>();
    private int m_PrimaryX;
    private int m_PrimaryY;

    public SAMotionEvent(MotionEvent event, int currentOrientation, int motionPlaneWidth, int motionPlaneHeight) {
        m_Event = event;
        m_CurrentOrientation = currentOrientation;
        m_MotionPlaneWidth = motionPlaneWidth;
        m_MotionPlaneHeight = motionPlaneHeight;
    }

    public void Initialize() {
        // The primary point is the event's first pointer, so it equals element 0 of the list.
        final Point mainNormalized = PrivateNormalizeCoordinates((int)m_Event.getX(), (int)m_Event.getY());
        m_PrimaryX = mainNormalized.x;
        m_PrimaryY = mainNormalized.y;

        for (int i = 0; i < m_Event.getPointerCount(); ++i) {
            final Point normalized = PrivateNormalizeCoordinates((int)m_Event.getX(i), (int)m_Event.getY(i));
            m_PointerList.add(new SAMotionPointer(m_Event.getPointerId(i), normalized));
        }
    }

    public int getAction() {
        return m_Event.getAction();
    }

    public int getX() {
        return m_PrimaryX;
    }

    public int getY() {
        return m_PrimaryY;
    }

    public int getMainPointerId() {
        return m_Event.getPointerId(0);
    }

    public List<SAMotionPointer> getPointerList() {
        return m_PointerList;
    }

    public float getPressure() {
        return m_Event.getPressure();
    }

    private Point PrivateNormalizeCoordinates(final int eventX, final int eventY) {
        final int normalizedX;
        final int normalizedY;

        switch(m_CurrentOrientation) {
            // Example with width 1000, height 500 and event point (200, 400): x = 400 / 1000 * 500
            // = 200 and y = 1000 - 200 / 500 * 1000 = 600. The int casts truncate toward zero.
            case 2:
                normalizedX = (int)((double)eventY / (double)m_MotionPlaneWidth * (double)m_MotionPlaneHeight);
                normalizedY = m_MotionPlaneWidth - (int)((double)eventX / (double)m_MotionPlaneHeight * (double)m_MotionPlaneWidth);
                break;

            // Both axes are mirrored, so with the same sizes (200, 400) becomes (800, 100).
            case 3:
                normalizedX = m_MotionPlaneWidth - eventX;
                normalizedY = m_MotionPlaneHeight - eventY;
                break;

            // With the same sizes, (200, 400) gives x = 500 - 400 / 1000 * 500 = 300 and y = 200 /
            // 500 * 1000 = 400.
            case 4:
                normalizedX = m_MotionPlaneHeight - (int)((double)eventY / (double)m_MotionPlaneWidth * (double)m_MotionPlaneHeight);
                normalizedY = (int)((double)eventX / (double)m_MotionPlaneHeight * (double)m_MotionPlaneWidth);
                break;

            // Any other orientation value leaves the point unchanged.
            default:
                normalizedX = eventX;
                normalizedY = eventY;
                break;
        }

        return new Point(normalizedX, normalizedY);
    }

}
