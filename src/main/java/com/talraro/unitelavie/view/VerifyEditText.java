/*
 * An AppCompatEditText that keeps the cursor pinned to the end of its text and ignores rapid
 * repeated taps. Every selection change is replaced by a caret at the end. A touch-down that
 * arrives less than 500 ms after the previous one is consumed before it reaches the normal
 * handling.
 */
package com.talraro.unitelavie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public class VerifyEditText extends androidx.appcompat.widget.AppCompatEditText {
    public VerifyEditText(@NonNull Context context) {
        super(context);
    }

    public VerifyEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VerifyEditText(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // disable selection for this view
        setSelection(Objects.requireNonNull(this.getText()).length());
    }

    /**
     * Time of the last touch-down in milliseconds; it starts at 0, so the first touch always
     * passes.
     */
    private long lastTime = 0;

    // Swallows a touch-down that comes within 500 ms of the previous one
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - lastTime ) < 500) {
                // The time is updated on swallowed taps too, so taps that keep coming under 500 ms
                // apart keep being swallowed; only the down event is consumed, and later moves and
                // ups still reach the normal handling.
                lastTime = currentTime;
                return true;
            } else {
                lastTime = currentTime;
            }
        }

        return super.onTouchEvent(event);
    }
}
