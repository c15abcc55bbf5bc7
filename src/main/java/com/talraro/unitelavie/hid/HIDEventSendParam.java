/*
 * Turns input events into comma-separated text commands for mouse, touch, pen and keyboard. Each
 * command starts with a device type taken from an enum ordinal and the caller's flags. Next come a
 * sequence number from a counter shared by all builders and the current time in milliseconds cut
 * to 32 bits. Mouse, touch and pen commands then share one body with an axis type, rounded
 * coordinates and screen size before their own trailing fields, while keyboard commands skip that
 * body.
 */
package com.talraro.unitelavie.hid;

import android.view.MotionEvent;

public class HIDEventSendParam {
    /**
     * Keyboard flags are written into the flags field as plain decimal numbers; the PROTOCOL_
     * aliases below carry the same values.
     */
    public static final int KEYEVENTF_KEYDOWN = 0x0000;
    public static final int KEYEVENTF_KEYUP = 0x0002;
    public static final int KEYEVENTF_UNICODE = 0x0004;
    public static final int KEYEVENTF_FORCE_SEND_INPUT = 0x00010000;
    public static final int KEYEVENTF_DOWN_AND_UP = 0x8000;
    public static final int PROTOCOL_SPCDSK_INP_KEYBOARD_FLAG_DOWN = KEYEVENTF_KEYDOWN;
    public static final int PROTOCOL_SPCDSK_INP_KEYBOARD_FLAG_UP = KEYEVENTF_KEYUP;
    public static final int PROTOCOL_SPCDSK_INP_KEYBOARD_FLAG_UNICODE = KEYEVENTF_UNICODE;

    public static final int PROTOCOL_SPCDSK_INP_KEYBOARD_FLAG_FORCE_SEND_INPUT = KEYEVENTF_FORCE_SEND_INPUT;
    public static final int PROTOCOL_SPCDSK_INP_KEYBOARD_FLAG_DOWN_AND_UP = KEYEVENTF_DOWN_AND_UP;

    /**
     * Mouse flags are separate bits, so several can be ORed into one flags value, which is printed
     * in decimal: LEFTDOWN | MOVE gives 3.
     */
    public static final long MOUSEEVENTF_MOVE = 0x0001;  //0x0000(Mouse) ... 0x00000001(MOUSEEVENTF_MOVE)
    public static final long MOUSEEVENTF_LEFTDOWN = 0x0002; //0x00000002(MOUSEEVENTF_LEFTDOWN)
    public static final long MOUSEEVENTF_LEFTUP = 0x0004; //0x00000004(MOUSEEVENTF_LEFTUP)
    public static final long MOUSEEVENTF_RIGHTDOWN = 0x0008; //0x00000008(MOUSEEVENTF_RIGHTDOWN)
    public static final long MOUSEEVENTF_RIGHTUP = 0x0010; //0x00000010(MOUSEEVENTF_RIGHTUP)
    public static final long MOUSEEVENTF_MIDDLEDOWN = 0x0020; //0x00000020(MOUSEEVENTF_MIDDLEDOWN)
    public static final long MOUSEEVENTF_MIDDLEUP = 0x0040; //0x00000040(MOUSEEVENTF_MIDDLEUP)
    public static final long MOUSEEVENTF_XDOWN = 0x0080; //0x00000080(MOUSEEVENTF_XDOWN)
    public static final long MOUSEEVENTF_XUP = 0x0100; //0x00000100(MOUSEEVENTF_XUP)
    public static final long MOUSEEVENTF_WHEEL = 0x0800; //0x00000800(MOUSEEVENTF_WHEEL)
    public static final long MOUSEEVENTF_HWHEEL = 0x1000; //0x00001000(MOUSEEVENTF_HWHEEL)
    public static final long MOUSEDATA_NONE = 0x0000;     //0x00000000(..MOUSEDATA_NONE)
    public static final long MOUSEDATA_WHEEL_DELTA = 120;  //120(..MOUSEDATA_WHEEL_DELTA)
    public static final long MOUSEDATA_XBUTTON1 = 0x0001; //0x00000001(..MOUSEDATA_XBUTTON1)
    public static final long MOUSEDATA_XBUTTON2 = 0x0002; //0x00000002(..MOUSEDATA_XBUTTON2)
    public static final long MAX_MOUSE_WHEEL_COUNT = 3;
    public static final long MAX_MOUSE_WHEEL_VALUE = 1;
    public static final long MOUSE_CLICK_INTERVAL = (1000 / 20);
    public static final long RELATIVE_AXIS_TYPE = 0;
    /**
     * Written into every axis body, where it prints as 65539.
     */
    public static final long ABSOLUTE_AXIS_TYPE = 0x00010003;
    /**
     * Step between touch contact ids; it lies above the low 16 bits, so adding it leaves the flag
     * bits ORed into the low part intact as long as the flags stay below 0x10000.
     */
    public static final int TOUCH_ID = 0x00010000;
    public static final long TOUCHEVENTF_MOVE = 0x0001;
    public static final long TOUCHEVENTF_DOWN = 0x0002;
    public static final long TOUCHEVENTF_UP = 0x0004;
    public static final long TOUCHEVENTF_INRANGE = 0x0008;
    public static final long PEN_NOT_USE_ERASER = 0;
    public static final long PEN_USE_ERASER = 1;
    public static final int KEY_UNICODE_SPACE = 0x0020;
    /**
     * Device types are ordinals of the private header enum, so MOUSE is 10, KEYBOARD 11, TOUCH 12
     * and PEN 13.
     */
    public static final int DEV_TYPE_MOUSE = PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_MOUSE.ordinal();
    public static final int DEV_TYPE_TOUCH = PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_TOUCH.ordinal();
    /**
     * Cap on extra touch points: 7 extras plus the primary point make at most 8 contacts per
     * command.
     */
    public static final int PROTOCOL_SPCDSK_INP_TOUCH_MULTIPLE_MAX_CONTACT = (8 - 1);
    public static final int DEV_TYPE_PEN = PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_PEN.ordinal();
    public static final int DEV_TYPE_KEYBOARD = PROTOCOL_SPCDSK_SMPL_HEADER_TYPE.PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_KEYBOARD.ordinal();

    /**
     * Last sequence number handed out; it is static, so every command type draws from one
     * sequence.
     */
    private static int m_CountCommand = 0;

    private enum SPCDSK_HID_CLIENT_TYPE {
        SPCDSK_CLIENT_TYPE_NET,
        SPCDSK_CLIENT_TYPE_HTML5,
        SPCDSK_CLIENT_TYPE_USB,
        SPCDSK_CLIENT_TYPE_AUDIO
    }

    /**
     * Only the ordinal is sent, so entries must keep their order; inserting or moving one changes
     * every device type after it.
     */
    private enum PROTOCOL_SPCDSK_SMPL_HEADER_TYPE {
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_IDENTIFICATION, // = 0,
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_PING, // = 1,
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_FRAMEBUFFER, // = 2,
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_VISIBILITY, // = 3,
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_CURSOR_POSITION, // = 4,
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_CURSOR_BITMAP, // = 5,
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_POWER_SUSPEND_HIBERNATE, // = 6,
        PROTOCOL_SPACEDESK_FRAMEBUFFER_FLOW_CONTROL_ACK, // = 7,
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_DISCONNECT, // = 8,
        PROTOCOL_SPACEDESK_ROTATION, // = 9,
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_MOUSE, // = 10,
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_KEYBOARD, // = 11,
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_TOUCH, // = 12,
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_EVT_INPUT_PEN, // = 13,
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_AUDIO, // = 14,
        PROTOCOL_SPCDSK_SMPL_HEADER_TYPE_MAX
    }

    /**
     * The ordinal of the ANDROID entry, 3, ends every keyboard command.
     */
    private enum SPCDSK_CLIENT_OS_TYPE {
        SPCDSK_CLIENT_OS_TYPE_UNKNOWN,
        SPCDSK_CLIENT_OS_TYPE_WINDOWS_NATIVE, // = 1,
        SPCDSK_CLIENT_OS_TYPE_WINDOWS_UWP, // = 2,
        SPCDSK_CLIENT_OS_TYPE_ANDROID, // = 3,
        SPCDSK_CLIENT_OS_TYPE_IOS, // = 4,
    }

    private static long GetNativeAndroidClientType() {
        return SPCDSK_CLIENT_OS_TYPE.SPCDSK_CLIENT_OS_TYPE_ANDROID.ordinal();
    }

    /**
     * Advances and returns the sequence number: starting from 0 it yields 1, 2, ... 65535 and then
     * wraps to 0, so each value fits in 16 bits.
     */
    private static int CountupCommand() {
        if (65535 == m_CountCommand) {
            m_CountCommand = 0;
        } else {
            m_CountCommand++;
        }

        return m_CountCommand;
    }

    /**
     * The cast drops the upper 32 bits of the epoch milliseconds, so the value wraps and can be
     * negative.
     */
    private static int GetCurTime() {
        return (int) System.currentTimeMillis();
    }

    /**
     * Builds the shared middle of mouse, touch and pen commands and advances the counter as a side
     * effect. With X 10.6, Y 20.4 and a 1920x1080 screen it gives "n,t,65539,11,20,1920,1080",
     * where n is the counter and t the time.
     */
    private static String CreatePartialCommand(HIDEventAxisData eventAxis) {
        String sTemp =
                CountupCommand() + "," +
                        GetCurTime() + "," +
                        ABSOLUTE_AXIS_TYPE + ',' +
                        Math.round(eventAxis.X) + "," + Math.round(eventAxis.Y) + ","
                        + eventAxis.ScrPixelLength.x + "," + eventAxis.ScrPixelLength.y; // Touch, Pen 의 해상도를 받아서 보낸다.

        return sTemp;
    }

    /**
     * Mouse command whose last field is a fixed 0.
     */
    public static String CreateMouseCommand(long nFlags, HIDEventAxisData eventAxis) {
        String sTemp = DEV_TYPE_MOUSE + "," + nFlags + ","
                + CreatePartialCommand(eventAxis) + ",0";

        return sTemp;
    }

    /**
     * Same layout as the two-argument form, but the last field is the caller's value printed in
     * decimal, so 120 ends the command with ",120".
     */
    public static String CreateMouseCommand(long nFlags, HIDEventAxisData eventAxis, long data) {
        String sTemp = DEV_TYPE_MOUSE + "," + nFlags + ","
                + CreatePartialCommand(eventAxis) + "," + data;
        return sTemp;
    }

    /**
     * Layout: header, common body, contact count (extra points written + 1 for the primary point),
     * then an x,y,id triple per extra point written. An empty list gives a count of 1 and no triples.
     */
    public static String CreateTouchCommand(long nFlags, HIDEventAxisData eventAxis) {
        // The extra-point triples are built first and the header is put in front afterwards,
        // because the contact count has to sit between the common body and the triples.
        String sTemp = "";
        if (!eventAxis.m_ExtraTouchPoints.isEmpty()) {
            // Ids carry the flags in the low bits and the contact index in steps of TOUCH_ID.
            // For a down (2): 0x10002, 0x20002, 0x30002.
            long touchId = TOUCH_ID | nFlags;
            // Stops after 7 extra points even if more are present, matching the cap used for the
            // count below.
            for (int i = 0; i < eventAxis.m_ExtraTouchPoints.size() && PROTOCOL_SPCDSK_INP_TOUCH_MULTIPLE_MAX_CONTACT > i; i++) {
                sTemp += "," + eventAxis.m_ExtraTouchPoints.get(i).x + "," + eventAxis.m_ExtraTouchPoints.get(i).y + "," + touchId;
                touchId += TOUCH_ID;
            }
        }

        // The count uses the same cap as the loop, so with 10 extra points it writes 8 and exactly
        // 7 triples follow.
        sTemp = DEV_TYPE_TOUCH + "," + nFlags + ","
                + CreatePartialCommand(eventAxis) + "," + (Math.min(eventAxis.m_ExtraTouchPoints.size(), PROTOCOL_SPCDSK_INP_TOUCH_MULTIPLE_MAX_CONTACT) + 1)
                + sTemp;

        return sTemp;
    }

    public static String CreatePenCommand(long nFlags, HIDEventAxisData eventAxis, MotionEvent event) {
        // Pressure comes from the first pointer and is printed as a float, e.g. 0.5.
        float pressure = event.getPressure();
        // Eraser mode depends only on the tool type of pointer 0: 1 for an eraser, 0 for any other
        // tool.
        long penUseEraser = (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) ? PEN_USE_ERASER : PEN_NOT_USE_ERASER;

        String sTemp = DEV_TYPE_PEN + "," + nFlags + ","
                + CreatePartialCommand(eventAxis) + "," + pressure + ","
                + penUseEraser;
        return sTemp;
    }

    /**
     * Does not use the common axis body: counter and time follow the flags directly, then code,
     * scan code, scan flags and the client OS type.
     */
    public static String CreateKeyboardCommand(long nFlags, int nCode, int scanCode, int scanFlags) {
        // Draws the next sequence number just as the axis builders do, so keyboard and pointer
        // commands share one numbering. Code 65, scan code 30 and scan flags 0 with flags 0 give
        // "11,0,n,t,65,30,0,3".
        String sTemp = DEV_TYPE_KEYBOARD + "," + nFlags + ","
                + CountupCommand() + "," + GetCurTime() + ","
                + nCode + "," + scanCode + "," + scanFlags
                + "," + GetNativeAndroidClientType();

        return sTemp;
    }
}
