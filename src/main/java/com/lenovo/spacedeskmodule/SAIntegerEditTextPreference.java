/*
 * Edit-text preference that stores its value as an int, while the dialog works with strings. Reads
 * turn the stored int into text, and writes parse the text back into an int. Entries rejected by
 * SAUtil.tryParseInt are stopped in callChangeListener, before persistString calls
 * Integer.parseInt.
 */
package com.lenovo.spacedeskmodule;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class SAIntegerEditTextPreference extends EditTextPreference {

    public SAIntegerEditTextPreference(Context context) {
        super(context);
    }

    public SAIntegerEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SAIntegerEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // The default argument is ignored, so with nothing stored the text is "-1".
        return String.valueOf(getPersistedInt(-1));
    }

    @Override
    protected boolean callChangeListener(Object newValue) {
        // An empty or too long entry is refused, so the stored number stays.
        return SAUtil.tryParseInt(newValue.toString()) != null && super.callChangeListener(newValue);
    }

    @Override
    protected boolean persistString(String value) {
        return persistInt(Integer.parseInt(value));
    }
}
