/*
 * Turns on-screen keyboard edits into text for the remote side by comparing the edit buffer with
 * the last text already sent. At the end of each batch edit, characters appended to that text are
 * sent as a Unicode string. Any deletion or change inside the text is sent as a count of
 * characters to delete plus the text that replaces them. At the start of each batch edit, a change
 * of the system default input method clears both the history and the buffer, so the next
 * comparison starts from nothing. The target view must be an SAInputOskEditText and the context an
 * SAActivityDisplay.
 */
package com.lenovo.spacedeskmodule;

import android.content.Context;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

public class SAInputOskConnection extends BaseInputConnection {

    private final SAActivityDisplay mActivityDisplay;
    private final SpannableStringBuilder mEditable;
    /**
     * Text as of the last send, and the base for the next comparison.
     */
    private String mOskHistory = "";
    /**
     * Input method ID seen at the last batch start, kept to detect a switch to another keyboard.
     */
    private String mCurrentInputMethod = "";

    // Constructor
    SAInputOskConnection( final View targetView,  final boolean isFullEditor,  final Context context ) {
        super(targetView, isFullEditor);

        mActivityDisplay = (SAActivityDisplay)context;
        // The connection edits the view's own buffer, so the view and the connection share one
        // builder.
        mEditable = ((SAInputOskEditText)targetView).GetEditable();

    }

    @Override
    public Editable getEditable() {
        return mEditable;

    }


    @Override
    public boolean endBatchEdit() {

        // Look for Input
        Log.d("SA_NETWORK_INPUT", "endBatchEdit enter");
        // This runs on every endBatchEdit call, nested ones included. When the text has not
        // changed it returns without sending.
        PrivateProcessOskInput();


        return super.endBatchEdit();

    }

    @Override
    public boolean beginBatchEdit() {

        // Look for Input client changes
        Log.d("SA_NETWORK_INPUT", "beginBatchEdit enter");
        final String newInputMethod = Settings.Secure.getString(mActivityDisplay.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        if ( (mCurrentInputMethod.equals(newInputMethod)) == false ) {
            Log.d("SA_NETWORK_INPUT", "beginBatchEdit ResetOskHistory newInputMethod: " + newInputMethod + " oldInputMethod: " + mCurrentInputMethod);
            ResetOskHistory();
            mCurrentInputMethod = newInputMethod;
        }

        return super.beginBatchEdit();
    }

    public void ResetOskHistory() {
        Log.d("SA_NETWORK_INPUT", "ResetOskHistory enter");
        mOskHistory = "";
        mCurrentInputMethod = "";
        // Clearing the buffer along with the history keeps the two equal, so only text typed after
        // this point is sent.
        mEditable.clear();

    }

    private void PrivateProcessOskInput() {

        // Check if we need to do something or not
        Log.d("SA_NETWORK_INPUT", "PrivateProcessOskInput enter mEditable: " + mEditable.toString());
        final String editableContent = mEditable.toString();
        if ( (editableContent.equals(mOskHistory)) == true) {
            Log.d("SA_NETWORK_INPUT", "PrivateProcessOskInput exit nothing to process");
            return;

        }


        // Analyse the change from mOskHistory to editableContent
            String diffCharsToAdd = "";
            int diffCountToDelete = 0;


        // Check for a) char append or b) char(s) removal at end of string
        if (editableContent.startsWith(mOskHistory) == true) {
            diffCharsToAdd = editableContent.substring(mOskHistory.length());

        } else if (mOskHistory.startsWith(editableContent) == true) {
            diffCountToDelete = mOskHistory.length() - editableContent.length();

        } else {
            // Scan from beginning of string for a) replacement or b) char(s) removal
            for (int idx = 0; idx < editableContent.length(); ++idx) {

                if (editableContent.charAt(idx) != mOskHistory.charAt(idx)) {
                    diffCountToDelete = mOskHistory.length() - idx;
                    diffCharsToAdd = editableContent.substring(idx);
                    break;
                }
            }
        }

        // Now send the (Un)Icode string
        if ( diffCountToDelete <= 0 ) {

            mActivityDisplay.KeyEventStringUnicodeSend(diffCharsToAdd);

        } else {
            // This is the KeyEvent Replacement string
            mActivityDisplay.KeyEventStringUnicodeReplacementSend(diffCharsToAdd, diffCountToDelete);
        }

        // The history moves forward after every send, so the same change is never sent twice.
        mOskHistory = editableContent;
        Log.d("SA_NETWORK_INPUT", "PrivateProcessOskInput exit diffCharsToAdd: " + diffCharsToAdd + " diffCountToDelete: " + diffCountToDelete);

    }
}
