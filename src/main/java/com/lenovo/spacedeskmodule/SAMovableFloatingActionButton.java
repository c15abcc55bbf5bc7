/*
 * Makes a floating action button draggable inside its parent view while still treating short taps
 * as clicks. The button registers itself as its own touch listener, so its touches go through
 * onTouch. ACTION_DOWN records where the finger started and its offset to the button. ACTION_MOVE
 * repositions the button by that offset, clamped to the parent's bounds. ACTION_UP decides between
 * click and drag from the total movement. SetLockYAxis limits dragging to the horizontal axis, and
 * SetParentHeightLimitation can replace the parent's height as the lower bound.
 */
package com.lenovo.spacedeskmodule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class SAMovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener
{

    /**
     * Offset from the touch's raw screen x to the button's x at ACTION_DOWN; adding it to later
     * raw positions keeps the same point of the button under the finger. Example: a button at
     * x=100 touched at raw 150 gives dX=-50, so a move to raw 200 places the button at 150.
     */
    private float dX;
    private float dY;
    private float downRawX;
    private float downRawY;
    /**
     * When true, downRawY and dY are not updated, and only the x coordinate is moved and checked
     * for a click.
     */
    private boolean m_LockYAxis = false;
    /**
     * Used as the height for the bottom clamp when greater than zero; zero or less falls back to
     * the parent's actual height.
     */
    private int m_ParentHeightLimitation;

    public SAMovableFloatingActionButton( Context context )
    {
        super( context );
        init();
    }

    public SAMovableFloatingActionButton( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init();
    }

    public SAMovableFloatingActionButton( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        init();
    }

    public void SetLockYAxis( boolean lockYAxis )
    {
        m_LockYAxis = lockYAxis;
    }

    public void SetParentHeightLimitation( int parentHeightLimitation )
    {
        m_ParentHeightLimitation = parentHeightLimitation;
    }

    @SuppressLint( "ClickableViewAccessibility" )
    private void init()
    {
        setOnTouchListener( this );
    }

    /**
     * Applied per axis with a strict less-than: a release 6 px right and 9 px down from the press
     * is a click, while 10 px on either axis is a drag.
     */
    private static final float CLICK_DRAG_TOLERANCE = 10; // Often, there will be a slight, unintentional, drag when the user taps the FAB, so we need to account for this.

    @SuppressLint( "ClickableViewAccessibility" )
    @Override
    public boolean onTouch( View view, MotionEvent motionEvent )
    {
        boolean result = false;
        switch( motionEvent.getAction() )
        {
            case MotionEvent.ACTION_DOWN:
            {
                downRawX = motionEvent.getRawX();
                if( !m_LockYAxis )
                    downRawY = motionEvent.getRawY();
                dX = view.getX() - downRawX;
                if( !m_LockYAxis )
                    dY = view.getY() - downRawY;
                result = true; // Consumed
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                int viewWidth = view.getWidth();
                int viewHeight = view.getHeight();
                // Assumes the parent is a View; its size bounds the clamps below.
                View viewParent = (View)view.getParent();
                int parentWidth = viewParent.getWidth();
                int parentHeight = ( m_ParentHeightLimitation > 0 ? m_ParentHeightLimitation : viewParent.getHeight() );

                float newX = motionEvent.getRawX() + dX;
                newX = Math.max( 0, newX ); // Don't allow the FAB past the left hand side of the parent
                // The right bound is parent width minus button width, so 1000 - 100 allows at most
                // 900. The min runs last, so it wins if that bound is below zero.
                newX = Math.min( parentWidth - viewWidth, newX ); // Don't allow the FAB past the right hand side of the parent

                if( !m_LockYAxis )
                {
                    float newY = motionEvent.getRawY() + dY;
                    newY = Math.max( 0, newY ); // Don't allow the FAB past the top of the parent
                    newY = Math.min( parentHeight - viewHeight, newY ); // Don't allow the FAB past the bottom of the parent

                    // A zero-duration animation moves the button at once, so it follows the finger
                    // without lag.
                    view.animate()
                            .x( newX )
                            .y( newY )
                            .setDuration( 0 )
                            .start();
                }
                else
                {
                    view.animate()
                            .x( newX )
                            .setDuration( 0 )
                            .start();
                }
                result = true; // Consumed
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                if( !m_LockYAxis )
                {
                    float upRawX = motionEvent.getRawX();
                    float upRawY = motionEvent.getRawY();

                    float upDX = upRawX - downRawX;
                    float upDY = upRawY - downRawY;

                    if( Math.abs( upDX ) < CLICK_DRAG_TOLERANCE && Math.abs( upDY ) < CLICK_DRAG_TOLERANCE ) // A click
                    {
                        // performClick runs the button's click handling, and its return value
                        // becomes the touch result.
                        result = performClick();
                    }
                    else // A drag
                    {
                        result = true; // Consumed
                    }
                }
                else
                {
                    float upRawX = motionEvent.getRawX();
                    float upDX = upRawX - downRawX;

                    if( Math.abs( upDX ) < CLICK_DRAG_TOLERANCE ) // A click
                    {
                        result = performClick();
                    }
                    else // A drag
                    {
                        result = true; // Consumed
                    }
                }

                break;
            }
            // Other actions, such as ACTION_CANCEL, go to the button's own touch handling, and its
            // result is returned.
            default:
            {
                result = super.onTouchEvent( motionEvent );
            }
        }

        return result;
    }

}
