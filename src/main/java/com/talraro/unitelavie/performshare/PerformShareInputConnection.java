package com.talraro.unitelavie.performshare;

import android.content.Context;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

import com.talraro.unitelavie.activity.PerformShareActivity;
import com.talraro.unitelavie.hid.HIDEventSendParam;
import com.talraro.unitelavie.manager.WebRtcManager;
import com.talraro.unitelavie.utils.KeyboardUtils;
import com.talraro.unitelavie.view.PerformShareEditText;

/**
 * Turns the on-screen keyboard's edits into keyboard commands sent on the data channel. It diffs
 * the editable text against the last processed text at the end of each batch edit.
 */
public class PerformShareInputConnection extends BaseInputConnection {

    private static final String TAG = "PerformShareInputConnection";
    private final PerformShareActivity mPerformShareActivity;
    private String mInputHistory = "";
    private String mCurrentInputMethod = "";

    private final SpannableStringBuilder mEditable;

    public PerformShareInputConnection(
            View targetView,
            boolean fullEditor,
            Context context
    ) {

        super(
                targetView,
                fullEditor
        );

        // The context must be a PerformShareActivity and the view a PerformShareEditText, or these
        // casts throw ClassCastException.
        mPerformShareActivity = (PerformShareActivity) context;
        mEditable = ((PerformShareEditText) targetView).GetEditable();
    }

    @Override
    public Editable getEditable() {

        // Returns the view's own builder, so the IME's edits land in the text that processInput
        // diffs.
        return mEditable;
    }

    @Override
    public boolean beginBatchEdit() {

        String newInputMethod = Settings.Secure.getString(
                mPerformShareActivity.getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD
        );

        // A change of the default input method restarts the diff from empty. Text typed with the
        // previous keyboard is then not compared against the new keyboard's text.
        if (!mCurrentInputMethod.equals(newInputMethod)) {

            Log.d(
                    TAG,
                    "beginBatchEdit ResetOskHistory newInputMethod: " + newInputMethod + " oldInputMethod: " + mCurrentInputMethod
            );

            resetInputHistory();

            mCurrentInputMethod = newInputMethod;
        }

        return super.beginBatchEdit();
    }

    public void resetInputHistory() {

        Log.d(
                TAG,
                "ResetOskHistory enter"
        );

        mInputHistory = "";
        mCurrentInputMethod = "";
        // Clearing the editable together with the history keeps both at "". Otherwise the next
        // diff would see leftover text as a deletion and send backspaces.
        mEditable.clear();
    }

    @Override
    public boolean endBatchEdit() {

        // Diffing at the end of the batch turns all of the IME's edits within one batch into a
        // single change.
        processInput();

        return super.endBatchEdit();
    }

    private void processInput() {

        String input;
        int charsToDelete = 0;

        Log.d(
                TAG,
                "PrivateProcessOskInput enter mEditable: " + mEditable.toString()
        );

        input = mEditable.toString();

        /* Input has not changed, nothing to process */
        if (input.equals(mInputHistory)) {

            Log.d(
                    TAG,
                    "PrivateProcessOskInput exit nothing to process"
            );

            return;
        }

        // For example, history "abc" and input "abcd" sends "d". History "abc" and input "ab"
        // deletes 1 character.
        if (input.startsWith(mInputHistory)) {

            /* One or more characters were added to the input,
             * add them and don't delete any */
            input = input.substring(mInputHistory.length());

        } else if (mInputHistory.startsWith(input)) {

            /* Characters were deleted from the input,
             * delete the extra characters in old input and do not add
             * anything. */
            charsToDelete = mInputHistory.length() - input.length();
            input = "";

        } else {

            /* Characters were removed from the input and
             * characters were added in their place.
             * Delete the old chars from the first difference and add the new ones */
            int i = 0;

            // Neither string is a prefix of the other, so a mismatch exists below both lengths,
            // and charAt on the history stays in range. For example, history "abc" and input "axy"
            // gives i = 1, deletes 2 and sends "xy".
            for (i = 0; i < input.length(); i++) {

                if (input.charAt(i) != mInputHistory.charAt(i)) {

                    charsToDelete = mInputHistory.length() - i;
                    input = input.substring(i);
                    break;
                }
            }

            /* Check to see whether the for loop reached completion (input is cut after a break) */
            if (i == mEditable.length()) {

                /* No difference found, nothing to add */
                input = "";
            }
        }

        if (charsToDelete <= 0) {

            /* Nothing was deleted, send all unicode input */
            keyboardEventStringUnicodeSend(input);

        } else {

            /* Delete the removed characters, then send the new input */
            keyboardEventStringUnicodeReplacementSend(
                    input,
                    charsToDelete
            );
        }

        // The history is re-read from the editable because input has been cut down to the added
        // part.
        mInputHistory = mEditable.toString();
    }

    /**
     * Unicode keyboard function
     * Split a string into characters and send them individually
     *
     * @param strInput Input string
     */
    public void keyboardEventStringUnicodeSend(String strInput) {

        // Each UTF-16 unit is handled on its own, so a character outside the Basic Multilingual
        // Plane arrives here as two surrogate units.
        for (char c : strInput.toCharArray()) {

            switch (c) {

                // Newline and space go out as hardware Enter and Space keys with FORCE_SEND_INPUT.
                // All other characters go out as Unicode commands.
                case '\n': {

                    WebRtcManager.getInstance().send(HIDEventSendParam.CreateKeyboardCommand(
                            Const.PROTOCOL_INP_KEYBOARD_FLAG_FORCE_SEND_INPUT,
                            KeyEvent.KEYCODE_ENTER,
                            0,
                            0
                    ));
                    break;
                }

                case ' ': {

                    WebRtcManager.getInstance().send(HIDEventSendParam.CreateKeyboardCommand(
                            Const.PROTOCOL_INP_KEYBOARD_FLAG_FORCE_SEND_INPUT,
                            KeyEvent.KEYCODE_SPACE,
                            0,
                            0
                    ));
                    break;
                }

                default: {

                    /* Convert the character to its unicode value */
                    int intUnicode = KeyboardUtils.getUnicodeFromStringInput(String.valueOf(c));

                    /* Send the unicode keyboard command, the character in place of the scan code */
                    WebRtcManager.getInstance().send(HIDEventSendParam.CreateKeyboardCommand(
                            Const.PROTOCOL_INP_KEYBOARD_FLAG_UNICODE,
                            0,
                            intUnicode,
                            0
                    ));

                    break;
                }
            }
        }
    }

    /**
     * Unicode keyboard replacement function
     * Send a backspace for each deleted character, then send the new characters individually
     *
     * @param strInput Input string
     * @param intStringCount Number of characters to delete
     */
    public void keyboardEventStringUnicodeReplacementSend(String strInput, int intStringCount) {

        /* Delete the old characters one by one */
        for (int i = 0; i < intStringCount; i++) {

            switch (i) {

                default: {

                    /* Backspace */
                    WebRtcManager.getInstance().send(HIDEventSendParam.CreateKeyboardCommand(
                            Const.PROTOCOL_INP_KEYBOARD_FLAG_FORCE_SEND_INPUT,
                            KeyEvent.KEYCODE_DEL,
                            0,
                            0
                    ));
                    break;
                }
            }
        }

        /* After deleting the old characters now send the new ones */
        if (!strInput.isEmpty()) {

            keyboardEventStringUnicodeSend(strInput);
        }
    }
}
