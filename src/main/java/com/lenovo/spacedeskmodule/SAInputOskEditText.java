/*
 * Text field that gives the on-screen keyboard an SAInputOskConnection in place of the default
 * connection. Typed text goes into a separate SpannableStringBuilder owned by this view, and that
 * connection forwards it. Only the one-argument constructor creates the buffer and the connection.
 * A view built with the other constructors returns a null connection and ignores reset requests.
 */
package com.lenovo.spacedeskmodule;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

public class SAInputOskEditText extends AppCompatEditText {

    private SAActivityDisplay mActivityDisplay;
    private SpannableStringBuilder mEditable;
    private SAInputOskConnection mInputConnection;

    // Constructor
    public SAInputOskEditText(final Context context) {
        // This first chains to the three-argument constructor, so the fields below are set after
        // the base view has been built.
        this(context, null);
        mActivityDisplay = (SAActivityDisplay)context;

        // Create editable (StringBuilder)
        mEditable = new SpannableStringBuilder();

        // Create InputConnection
        mInputConnection = new SAInputOskConnection(this, true, mActivityDisplay);
        setFocusableInTouchMode(true);


    }

    // Constructor
    public SAInputOskEditText(final Context context, final AttributeSet attr) {
        this(context, attr, 0);

    }

    // Constructor
    public SAInputOskEditText(final Context context, final AttributeSet attr, final int defStyle) {
        super(context, attr, defStyle);
    }

    @Override
    protected void onTextChanged(final CharSequence text, int start, int lengthBefore, int lengthAfter) {

        super.onTextChanged(text, start, lengthBefore, lengthAfter);

    }

    @Override
    public InputConnection onCreateInputConnection(final EditorInfo outAttr) {
        // The input type and IME options are copied from this view's own settings, and the same
        // connection object is returned for each keyboard session.
        outAttr.actionLabel = null;
        outAttr.inputType = getInputType();
        outAttr.imeOptions = getImeOptions();
        return mInputConnection;
    }

    @Override
    public void setText(final CharSequence text, final TextView.BufferType type) {

        super.setText(text, type);

    }

    public SpannableStringBuilder GetEditable() {
        return mEditable;

    }

    public void ResetOskProcessing() {
        // Reset for new OSK Session
        ResetOskHistory();

    }

    public void ResetOskHistory() {
        if (mInputConnection != null) {
            mInputConnection.ResetOskHistory();
        }

    }
}
