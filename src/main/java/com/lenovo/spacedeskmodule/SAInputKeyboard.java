/*
 * Builds keyboard input packets as PROTOCOL_SPCDSK_SMPL_HEADER byte buffers and classifies Android
 * key codes. Every packet uses the keyboard header type, has no data after the header and has a
 * time of 0. Hardware packets carry a virtual key, a scan code and flags. Software packets carry
 * one Unicode character in the scan code field together with the Unicode flag. Callers can also
 * set and read a caps lock state.
 */
package com.lenovo.spacedeskmodule;

import android.view.KeyEvent;

import com.talraro.unitelavie.performshare.Const;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

class SAInputKeyboard {

    /**
     * IsKeyStrokeOnlyKeyUp is true only for the codes in this list, and caps lock is its single
     * entry.
     */
    private static final List<Integer> OnlyKeyUpStrokes = Collections.singletonList(KeyEvent.KEYCODE_CAPS_LOCK);
    /**
     * IsKeyStrokeOskForcedKeyStroke is true for exactly these two codes, delete and enter.
     */
    private static final List<Integer> HardwareKeyStrokeAsOsk = Arrays.asList(KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER);

    /**
     * Only callers set and read this flag; the packet builders here do not look at it.
     */
    private boolean m_CapsLockOn = false;

    public SAInputKeyboard() {
    }

    public static boolean IsKeyStrokeOnlyKeyUp(int vKey) {
        return OnlyKeyUpStrokes.contains(vKey);
    }

    public static boolean IsKeyStrokeOskForcedKeyStroke(int vKey) {
        return HardwareKeyStrokeAsOsk.contains(vKey);
    }

    public void SetIsCapsLockOn(boolean isCapsLockOn) {
        m_CapsLockOn = isCapsLockOn;
    }

    public boolean IsCapsLockOn() {
        return m_CapsLockOn;
    }

    public ByteBuffer CreatePacketKeyboardHardware(int vKey, int flags){
        // Scan code 0 is used when the caller has none.
        return CreatePacketKeyboardHardware(vKey, 0, flags);
    }

    public ByteBuffer CreatePacketKeyboardHardware(int vKey, int scanCode, int flags){
        PROTOCOL_SPCDSK_SMPL_HEADER keyboardHeader = new PROTOCOL_SPCDSK_SMPL_HEADER();
        keyboardHeader.setHeaderType(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_KEYBOARD);
        keyboardHeader.setCountbyteDataFollowingHeader(0);
        keyboardHeader.setKeybdVKeyCode(vKey);
        keyboardHeader.setKeybdScanCode(scanCode);
        keyboardHeader.setKeybdFlags(flags);
        keyboardHeader.setKeybdTime(0);
        // The returned buffer wraps the header's byte array at position 0.
        return ByteBuffer.wrap(keyboardHeader.getByteArrayData());
    }

    public ByteBuffer CreatePacketKeyboardSoftware(int unicode){
        PROTOCOL_SPCDSK_SMPL_HEADER keyboardHeader = new PROTOCOL_SPCDSK_SMPL_HEADER();
        keyboardHeader.setHeaderType(CONST.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_KEYBOARD);
        keyboardHeader.setCountbyteDataFollowingHeader(0);
        // The character goes in the scan code field, and no virtual key code is set.
        keyboardHeader.setKeybdScanCode(unicode);
        // unicode keyboard data flag
        keyboardHeader.setKeybdFlags(Const.PROTOCOL_INP_KEYBOARD_FLAG_UNICODE);
        keyboardHeader.setKeybdTime(0);
        return ByteBuffer.wrap(keyboardHeader.getByteArrayData());
    }

    public static boolean IsKeySystemKey(int keyCode) {
        final boolean result;

        // Three ranges count as system keys: KEYCODE_UNKNOWN through KEYCODE_ENDCALL,
        // KEYCODE_DPAD_UP through KEYCODE_CLEAR, and every code from KEYCODE_VOLUME_MUTE upward.
        // Digits (7 to 16), letters (29 to 54), ENTER (66) and DEL (67) fall outside all three
        // ranges and give false.
        if ((keyCode >= KeyEvent.KEYCODE_UNKNOWN) &&
                (keyCode <= KeyEvent.KEYCODE_ENDCALL)) {

            result = true;
        }

        else if ((keyCode >= KeyEvent.KEYCODE_DPAD_UP) &&
                (keyCode <= KeyEvent.KEYCODE_CLEAR)) {

            result = true;
        }

        else if (keyCode >= KeyEvent.KEYCODE_VOLUME_MUTE) {

            result = true;
        }

        else {

            result = false;
        }

        return result;
    }

}
