/*
 * Static helpers shared by the module's screens and input handling: showing toasts, formatting
 * seconds as a clock, building an about text, reading the display's native resolution in landscape
 * order, converting a key string to a code point, and checking the auto-rotate setting and the
 * on-screen keyboard's visibility and height. The methods are independent of one another, except
 * that UtilGetUnicodeFromStringInput passes its input through UtilEscapeJavaString and reads the
 * escaped form. In the parsing and settings helpers, failures become fallback values (0, null,
 * false or an empty string) instead of exceptions.
 */
package com.lenovo.spacedeskmodule;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Calendar;

class SAUtil {
    // GUI
    static void GuiMessageToastShow(Activity activity, String uiMsg, int length)
    {
        // length goes straight to Toast.makeText, so callers pass one of Toast's length constants.
        Toast.makeText(activity.getApplicationContext(), uiMsg, length).show();
    }

    // TIME
    static String ConvertTimeLongToTimeString(long time)
    {
        // time counts seconds, and hours do not wrap at 24: 3725 gives 01:02:05 and 90000 gives
        // 25:00:00. Hours above 99 print with more than two digits.
        if (time == 0)
        {
            return "00:00:00";
        }
        else
        {
            int hh = (int)(time/3600);
            int mm = (int)(time/60) % 60;
            int ss = (int)(time) % 60;
            return String.format("%02d:%02d:%02d", hh, mm, ss);
        }
    }

    static String GetAboutMessage()
    {
        String aboutMsg = "Android app v0.9.74\n\n";
        aboutMsg += "\u00a9" + Calendar.getInstance().get(Calendar.YEAR);
        aboutMsg += " Example Vendor Corp.";
        return  aboutMsg;
    }

    static Pair<Integer,Integer> GetNativeResolution(Activity activity)
    {
        // getRealSize reports the full physical display, including the system bars.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point realSize = new Point();
        Pair<Integer,Integer> sizes;
        display.getRealSize(realSize);
        Log.i("SAUtil", "realSize.x is: "+realSize.x);
        Log.i("SAUtil", "realSize.y is: "+realSize.y);

        // Always report landscape order: (long side, short side)
        if (realSize.x<realSize.y) {
            sizes = new Pair<Integer, Integer>(realSize.y, realSize.x);
        } else {
            sizes = new Pair<Integer, Integer>(realSize.x, realSize.y);
        }

        return sizes;
    }



    /**
     * Letters, digits, spaces and single-character strings are copied as they are.
     * Other characters above 255 are taken in pairs as UTF-16 surrogates and written
     * as "0x" followed by the decimal code point; other characters are dropped.
     */
    static String UtilEscapeJavaString(String javaStr)
    {
        int          iHighSurrogate = 0;   // First half of the surrogate pair
        StringBuilder escaped = new StringBuilder();
        boolean firsthalf = true;      // Indicates we are processing the first half of High and Low Surrogates

        try {
            // firsthalf and iHighSurrogate carry over between iterations, so a stored high half
            // waits until the next qualifying character above 255 arrives.
            for (int i=0; i<javaStr.length(); ++i) {
                char c = javaStr.charAt(i);

                /* A space doesn't have to be escaped. */
                if (!Character.isLetterOrDigit(c) && !Character.isSpaceChar(c) && !Character.isWhitespace(c) && javaStr.toCharArray().length != 1) {
                    String hexStr = String.valueOf(c);

                    // Characters at or below 255 that reach this point are never appended.
                    if (c > 255) {

                        hexStr = Integer.toHexString( c );

                        if ( firsthalf ) {
                            // Round-tripping through hexStr yields c's own numeric value.
                            iHighSurrogate = Integer.parseInt(hexStr, 16); //the UTF-16 code unit as a binary number
                            firsthalf=false;
                        }
                        else {
                            int iLowSurrogate = Integer.parseInt(hexStr, 16); //the UTF-16 code unit as a binary number
                            // Example: the pair D83D DE00 gives code point 128512 and is appended
                            // as "0x128512". The number after "0x" is decimal, not hex.
                            escaped.append( "0x"+Character.toCodePoint(Character.toChars(iHighSurrogate)[0],Character.toChars(iLowSurrogate)[0]) );
                            firsthalf = true;
                        }
                    }
                }
                else {
                        escaped.append(  c  );
                    }
                }
            } catch (Exception ex) {
            // A null input ends up here, and the method returns whatever was built so far, which
            // is an empty string.
            Log.e("SA_NETWORK_INPUT", "SAUtil UtilEscapeJAvaString Exception: " + ex, null);

        }
        return escaped.toString();

    }

    /**
     * Returns the code point of the key input: the value after "0x" for an escaped
     * surrogate pair, otherwise the first character; 0 on failure.
     */
    static int UtilGetUnicodeFromStringInput (String key) {
        int iHex = 0;
        try {
            String escaped = UtilEscapeJavaString(key);
            if (escaped.contains("0x")) {
                // substring(2) assumes the escape starts the string. For mixed input such as
                // "a0x128512", the parse fails and the catch returns 0.
                iHex = Integer.parseInt(escaped.substring(2));  // Unicode value.
            } else
            {
                // Otherwise the first character's UTF-16 value is used, so "a" gives 97. An empty
                // escaped string, for example from input "", throws here and yields 0.
                iHex = escaped.charAt(0);  // Integer value of the character
            }
        } catch (Exception ex) { iHex = 0; }
        return iHex;
    }


    static boolean UtilIsOsOrientationEnabled(Context context)
    {
        try {
            // ACCELEROMETER_ROTATION is 1 when auto-rotate is on. A missing setting counts as off.
            return (Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1);
        } catch (Settings.SettingNotFoundException e) {
            return false;
        }
    }

    static boolean UtilGuiIsOskShownOnView(View view)
    {
        View rootView = view.getRootView();
        // The insets are null while the view is not attached to a window, and that case yields
        // false.
        WindowInsetsCompat rootWindowInsets = ViewCompat.getRootWindowInsets(rootView);
        if (rootWindowInsets != null) {
            return rootWindowInsets.isVisible(WindowInsetsCompat.Type.ime());
        }
        return false;
    }

    static int UtilGuiGetOskHeight(View view)
    {
        View rootView = view.getRootView();
        WindowInsetsCompat rootWindowInsets = ViewCompat.getRootWindowInsets(rootView);
        int imeHeight = 0;

        if (rootWindowInsets != null) {
            if (rootWindowInsets.isVisible(WindowInsetsCompat.Type.ime()))
            {
                // The bottom edge of the IME inset is the keyboard height in pixels. A hidden
                // keyboard or missing insets leave the result at 0.
                imeHeight = rootWindowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            }
        }

        return imeHeight;
    }

    static Integer tryParseInt(String value) {
        try {
            // Returns null instead of throwing for text that is not a decimal int, for null input,
            // and for values outside the int range.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Short tryParseShort(String value) {
        try {
            // Same contract for short: "40000" is out of range and gives null.
            return Short.parseShort(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }


    static long UtilGetCurrentTimeStamp()
    {
        // Milliseconds since the Unix epoch, taken from the wall clock, so the value jumps if the
        // device time is changed.
        return System.currentTimeMillis();
    }

    static String UtilGetStringHostOs(CONST.PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE osVersion)
    {
        String sRet = "";
        // Enum values without a case return the empty string set above. A null argument throws
        // NullPointerException at the switch.
        switch(osVersion) {
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_R2_2008:
                sRet = "Windows Server R2 2008";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_7:
                sRet = "Windows 7";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_2012:
                sRet = "Windows Server 2012";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_8_0:
                sRet = "Windows 8.0";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_R2_2012:
                sRet = "Windows Server R2 2012";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_8_1:
                sRet = "Windows 8.1";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_2016:
                sRet = "Windows Server 2016";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_10:
                sRet = "Windows 10";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_SERVER_2022:
                sRet = "Windows Server 2022";
                break;
            case PROTOCOL_SPCDSK_SMPL_SERVER_OS_TYPE_WINDOWS_11:
                sRet = "Windows 11";
                break;
        }

        return sRet;
    }

}
