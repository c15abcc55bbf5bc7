/*
 * A floating action button the user can drag within its parent, telling drags from taps by how far
 * the finger moved. On touch-down it records the raw pointer position and the offset from the
 * button's position. Each move places the button at the pointer plus that offset, clamped to the
 * parent's width and to the parent's height or a set height limit. On release, movement under the
 * tolerance on every tracked axis counts as a click and calls performClick. setLockYAxis limits
 * both dragging and click detection to the X axis.
 */
package com.talraro.unitelavie.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {
    /**
     * Raw-pixel distance below which a release counts as a tap; for example a 6 px shift clicks
     * and a 12 px shift is a drag.
     */
    private static final float CLICK_DRAG_TOLERANCE = 10f;
    /**
     * Offset from the pointer's raw position to the view's position at touch-down, so the grabbed
     * point stays under the finger while dragging.
     */
    private float dX, dY;
    private float downRawX, downRawY;

    private boolean m_LockYAxis = false;
    /**
     * Zero or negative means the parent's own height is used as the bottom bound.
     */
    private int m_ParentHeightLimitation;

    public void setLockYAxis(boolean yAxis) {
        this.m_LockYAxis = yAxis;
    }

    public void setParentHeightLimitation(int height) {
        this.m_ParentHeightLimitation = height;
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The button registers itself as its touch listener only while attached, so every touch
        // goes through onTouch, and the listener is removed again on detach.
        setOnTouchListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setOnTouchListener(null);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            downRawX = event.getRawX();
            // With Y locked, downRawY and dY keep their earlier values; they are not read, since Y
            // is neither moved nor checked.
            if (!m_LockYAxis) {
                downRawY = event.getRawY();
            }
            dX = view.getX() - downRawX;
            if (!m_LockYAxis) {
                dY = view.getY() - downRawY;
            }

            return true; // Consumed
        } else if (action == MotionEvent.ACTION_MOVE) {
            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();

            View viewParent = (View)view.getParent();
            int parentWidth = viewParent.getWidth();
            // For example, a limit of 800 on a 1200-high parent caps the button's top at 800 minus
            // its height.
            int parentHeight = m_ParentHeightLimitation <= 0 ? viewParent.getHeight() : m_ParentHeightLimitation;

            float newX = event.getRawX() + dX;
            newX = Math.max(0, newX); // Don't allow the FAB past the left hand side of the parent
            // Applied after the left bound, so when the parent is narrower than the button this
            // right bound wins.
            newX = Math.min(parentWidth - viewWidth, newX); // Don't allow the FAB past the right hand side of the parent
            if (!m_LockYAxis) {
                float newY = event.getRawY() + dY;
                newY = Math.max(0, newY); // Don't allow the FAB past the top of the parent
                newY = Math.min(parentHeight - viewHeight, newY); // Don't allow the FAB past the bottom of the parent

                // A zero duration moves the button at once instead of animating it.
                view.animate()
                        .x(newX)
                        .y(newY)
                        .setDuration(0)
                        .start();
            }
            else {
                view.animate()
                        .x(newX)
                        .setDuration(0)
                        .start();
            }

            return true; // Consumed
        } else if (action == MotionEvent.ACTION_UP) {
            // Only horizontal movement is compared when Y is locked.
            if (m_LockYAxis) {
                float upRawX = event.getRawX();

                float upDXChange = Math.abs(upRawX - downRawX);

                if (upDXChange < CLICK_DRAG_TOLERANCE) {
                    return performClick();
                } else {
                    return true; // Consumed
                }
            } else {
                float upRawX = event.getRawX();
                float upRawY = event.getRawY();

                float upDXChange = upRawX - downRawX;
                float upDYChange = upRawY - downRawY;

                if (Math.abs(upDXChange) < CLICK_DRAG_TOLERANCE && Math.abs(upDYChange) < CLICK_DRAG_TOLERANCE) { // A click
                    return performClick();
                } else { // A drag
                    return true; // Consumed
                }
            }
        } else {
            // Other actions, such as cancel, fall through to the button's normal touch handling.
            return super.onTouchEvent(event);
        }
    }
}
