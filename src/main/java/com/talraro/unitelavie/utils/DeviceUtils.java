/*
 * Static helpers for the Android device. They cover the network addresses used for discovery,
 * device and app naming, screen and display facts, a running-service check, and small view helpers
 * for the soft keyboard. The network and naming helpers get the context from
 * UniteLAVIEApplication.getContext and fall back to null, false or the model name when it is
 * missing. The other helpers take a Context or View from the caller. getHostAddress and
 * getBroadcastAddress both go through getIPv4LinkAddress, so they always describe the same link
 * address.
 */
package com.talraro.unitelavie.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.talraro.unitelavie.UniteLAVIEApplication;
import com.talraro.unitelavie.service.common.models.MachineInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.List;

public class DeviceUtils {
    private static final String TAG = "DeviceUtils";

    private DeviceUtils() {
        // blank
    }

    /**
     * IPv4 address of the active network, or null when there is no context, no active network or
     * no IPv4 address on it.
     */
    public static String getHostAddress() {
        LinkAddress linkAddress = getIPv4LinkAddress();
        // getHostAddress on an IPv4 address gives dotted text without a name lookup.
        return linkAddress == null ? null : linkAddress.getAddress().getHostAddress();
    }

    /**
     * Directed broadcast address of the active network's IPv4 subnet, worked out from the address
     * and its prefix length; null in the same cases as getHostAddress.
     */
    public static String getBroadcastAddress() {
        LinkAddress linkAddress = getIPv4LinkAddress();
        if (linkAddress == null) {
            return null;
        }
        byte[] address = linkAddress.getAddress().getAddress();
        // Packs the four bytes into one int. The & 0xFF undoes sign extension, because a byte such
        // as 0xC0 is -64 in Java.
        int ip = ((address[0] & 0xFF) << 24) | ((address[1] & 0xFF) << 16)
                | ((address[2] & 0xFF) << 8) | (address[3] & 0xFF);
        int prefixLength = linkAddress.getPrefixLength();
        // Java uses only the low five bits of an int shift count, so -1 << 32 would stay -1; that
        // is why prefix lengths 0 and 32 are handled separately. For /24 the mask is 0xFFFFFF00.
        int mask = prefixLength <= 0 ? 0 : (prefixLength >= 32 ? -1 : -1 << (32 - prefixLength));
        int broadcast = ip | ~mask;
        // Each shift together with & 0xFF extracts one byte as a value from 0 to 255.
        return ((broadcast >>> 24) & 0xFF) + "." + ((broadcast >>> 16) & 0xFF) + "."
                + ((broadcast >>> 8) & 0xFF) + "." + (broadcast & 0xFF);
    }

    private static LinkAddress getIPv4LinkAddress() {
        try {
            Context context = UniteLAVIEApplication.getContext();
            if (context == null) {
                return null;
            }
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager == null) {
                return null;
            }
            Network network = connManager.getActiveNetwork();
            if (network == null) {
                return null;
            }
            LinkProperties linkProperties = connManager.getLinkProperties(network);
            if (linkProperties == null) {
                return null;
            }
            // Returns the first non-loopback IPv4 entry in list order, skipping any IPv6 addresses
            // on the same link.
            for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                InetAddress inetAddress = linkAddress.getAddress();
                if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
                    return linkAddress;
                }
            }
        } catch (Exception e) {
            // Any exception thrown while querying the system services is logged and treated as no
            // address.
            Log.e(TAG, "method: getIPv4LinkAddress, exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * The user-visible device name from system settings, falling back to the model name.
     */
    public static String getDeviceName() {
        Context context = UniteLAVIEApplication.getContext();
        if (context != null) {
            // This can be null or empty when the setting is absent, which is why the model name is
            // the fallback.
            String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
            if (!TextUtils.isEmpty(name)) {
                return name;
            }
        }
        return Build.MODEL;
    }

    /**
     * The name this machine shows to the group: the saved local record's name, or the device name
     * when nothing is saved yet.
     */
    public static String getLocalMachineName() {
        // Reads the saved record from disk on every call, through ConfigHelper's synchronized
        // getter.
        MachineInfo machineInfo = ConfigHelper.getInstance().getLocalMachineInfo();
        if (machineInfo != null && !TextUtils.isEmpty(machineInfo.getName())) {
            return machineInfo.getName();
        }
        return getDeviceName();
    }

    /**
     * A smallest screen width of at least 600dp counts as a tablet; false without a context.
     */
    public static boolean isTablet() {
        Context context = UniteLAVIEApplication.getContext();
        if (context == null) {
            return false;
        }
        // smallestScreenWidthDp does not depend on orientation, so a device gives the same answer
        // whichever way it is turned.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Real size in pixels of the default display, including system bars, in its current
     * orientation: first is the width, second the height.
     */
    public static Pair<Integer, Integer> getNativeResolution(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display display = displayManager == null ? null : displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        if (display != null) {
            display.getRealMetrics(metrics);
        } else {
            // This fallback is used when no default display is found. These metrics describe the
            // app's area, which can leave out system bars and so be smaller.
            metrics = context.getResources().getDisplayMetrics();
        }
        return new Pair<>(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Since Android 8 getRunningServices lists only this app's own services, which is all this
     * check needs.
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        // Integer.MAX_VALUE asks for every entry instead of a capped count.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : services) {
            // Matches the fully qualified class name exactly, so a simple class name never
            // matches.
            if (service.service != null && className.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static int px2dip(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest integer: 100 px at
        // density 3.0 is 33.33 + 0.5, giving 33, while 200 px gives 67.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * True when v is an EditText and the touch falls outside it, i.e. the keyboard should close.
     */
    public static boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v instanceof EditText) {
            int[] location = {0, 0};
            // Gives the view's top-left corner in window coordinates, and the event's getX and
            // getY are compared against these bounds directly.
            v.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int right = left + v.getWidth();
            int bottom = top + v.getHeight();
            // The comparisons are strict, so a touch exactly on an edge counts as outside.
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    public static void hideKeyboard(View v) {
        if (v == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // A flag of 0 puts no restriction on hiding, so the keyboard closes even if it was
            // opened explicitly.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Empty when the package cannot be looked up.
     */
    public static String getAppVersionName(Context context) {
        try {
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is null when the manifest sets none. Both that case and a failed lookup
            // return an empty string.
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "method: getAppVersionName, exception: " + e.getMessage());
            return "";
        }
    }

    public static String getAndroidVersion() {
        // The user-visible release string, not the numeric API level.
        return Build.VERSION.RELEASE;
    }
}
