/*
 * Holds one pointer's ID and its orientation-mapped point, as built by SAMotionEvent.Initialize.
 */
package com.lenovo.spacedeskmodule;

import android.graphics.Point;

class SAMotionPointer {

    public int pointerId;
    public Point point;

    public SAMotionPointer(int pointerId, Point point) {
        this.pointerId = pointerId;
        this.point = point;
    }
}
