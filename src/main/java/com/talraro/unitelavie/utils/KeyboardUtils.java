/*
 * Turns typed text into a single integer code and classifies Android key codes. escapeJavaString
 * keeps letters, digits and spaces and drops other single-byte symbols; each pair of other chars
 * above 255 is joined into one code point and written as "0x" plus its decimal value.
 * getUnicodeFromStringInput parses that value back, or returns the first char. The key-code checks
 * look codes up in two fixed lists and in fixed numeric ranges.
 */
package com.talraro.unitelavie.utils;

import android.util.Log;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * KeyboardUtils
 * Commonly used keyboard utility.
 */
public class KeyboardUtils {

    private static final String TAG = "KeyboardUtils";

    private static final List<Integer> sOnlyKeyUpStrokes =
            Collections.singletonList(KeyEvent.KEYCODE_CAPS_LOCK);

    private static final List<Integer> sHardwareKeyStrokeAsOsk = Arrays.asList(
            KeyEvent.KEYCODE_DEL,
            KeyEvent.KEYCODE_ENTER
    );

    public static int getUnicodeFromStringInput(String str) {
        try {
            //-- 半角か全角のキーが入力されたかを取得
            String escapeStr = KeyboardUtils.escapeJavaString(str);
            //-- 2バイトコードの場合はUnicode を取得，1バイトコードはstringをcharへキャストして取得
            return (escapeStr.contains("0x")) ? Integer.parseInt(escapeStr.substring(2)) : escapeStr.charAt(0);

        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * process escape java
     */
    public static String escapeJavaString(String oriStr) {
        StringBuilder retStr = new StringBuilder();
        // highSurrogate holds the first char of a pair until the next qualifying char arrives.
        int hexVal, highSurrogate = 0x0;
        // Tells which half of a pair the next qualifying char is taken as.
        boolean isHighSurrogate = true;

        try {
            for (int index = 0; index < oriStr.length(); index++) {
                char unicodeChar = oriStr.charAt(index);
                // A one-char string is always copied as is, so a lone symbol such as "@" survives;
                // in longer strings, symbols up to 255 are dropped.
                if (Character.isLetterOrDigit(unicodeChar) || Character.isSpaceChar(unicodeChar) || Character.isWhitespace(unicodeChar)
                        || oriStr.toCharArray().length == 1) {
                    retStr.append(unicodeChar);
                } else {
                    String unicodeStr = String.valueOf(unicodeChar);
                    // Every other char above 255 is paired by position: the first is held and the
                    // second is combined with it, so a trailing unpaired char adds nothing.
                    if (unicodeChar > 255) {
                        String hexStr = Integer.toHexString(unicodeChar);
                        if (isHighSurrogate) {
                            highSurrogate = Integer.parseInt(hexStr, 16);
                            isHighSurrogate = false;
                        } else {
                            hexVal = Integer.parseInt(hexStr, 16);
                            retStr.append("0x")
                                    .append(Character.toCodePoint(Character.toChars(highSurrogate)[0], Character.toChars(hexVal)[0]));
                            isHighSurrogate = true;
                        }
                    }
                }
            }
        } catch (Exception exp) {
            // On any failure, the part of the string built so far is returned.
            Log.e(TAG, "SAUtil UtilEscapeJAvaString Exception: " + exp, null);
        }
        return retStr.toString();
    }

    /**
     * Method that checks keyEvent is key up only.
     *
     * @param waitTargetKeyEvent keyEvent
     * @return boolean keyEvent is key up only (True), not (False).
     */
    public static boolean IsKeyStrokeOnlyKeyUp(int waitTargetKeyEvent) {
        return sOnlyKeyUpStrokes.contains(waitTargetKeyEvent);
    }

    public static boolean IsKeyStrokeOskForcedKeyStroke(int waitTargetKeyCode) {
        return sHardwareKeyStrokeAsOsk.contains(waitTargetKeyCode);
    }

    /**
     * Method that checks system keyCode.
     *
     * @param waitTargetCode keyCode
     * @return keyCode is system key (True), not (False).
     */
    public static boolean IsKeySystemKey(int waitTargetCode) {
        // Codes 0 through 6: unknown, soft left and right, home, back, call and end call.
        if (waitTargetCode >= KeyEvent.KEYCODE_UNKNOWN
                && waitTargetCode <= KeyEvent.KEYCODE_ENDCALL) {
            return true;
        }

        // Codes 19 through 28: the four D-pad directions and centre, volume up and down, power,
        // camera and clear.
        if (waitTargetCode >= KeyEvent.KEYCODE_DPAD_UP
                && waitTargetCode <= KeyEvent.KEYCODE_CLEAR) {
            return true;
        }

        // Every code from 164 (volume mute) upward counts as a system key, including media and
        // function keys.
        if (waitTargetCode >= KeyEvent.KEYCODE_VOLUME_MUTE) {
            return true;
        }

        return false;
    }
}
