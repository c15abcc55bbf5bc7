/*
 * An AppCompatEditText that gives the input method one PerformShareInputConnection, made at
 * construction, in place of the default connection. It closes that connection when the view leaves
 * its window. It also keeps its own SpannableStringBuilder, returned by GetEditable, apart from
 * the widget's text.
 */
package com.talraro.unitelavie.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talraro.unitelavie.performshare.PerformShareInputConnection;

public class PerformShareEditText extends androidx.appcompat.widget.AppCompatEditText {

    private final SpannableStringBuilder mEditable;
    private final PerformShareInputConnection mInputConnection;

    public PerformShareEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mEditable = new SpannableStringBuilder();
        // Created once and reused, because every onCreateInputConnection call returns this same
        // instance.
        mInputConnection = new PerformShareInputConnection(this, true, context);
    }


    public SpannableStringBuilder GetEditable()
    {
        return mEditable;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // Copies the view's input type and IME options so the keyboard matches this view's
        // settings, and sets no custom action label.
        outAttrs.actionLabel = null;
        outAttrs.inputType = this.getInputType();
        outAttrs.imeOptions = this.getImeOptions();
        return mInputConnection;
    }

    public void resetInputHistory()
    {
        if (null != mInputConnection) {
            mInputConnection.resetInputHistory();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mInputConnection.closeConnection();
    }
}
