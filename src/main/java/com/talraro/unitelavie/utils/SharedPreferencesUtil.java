/*
 * Static helpers that read and write int, string and boolean settings, and remove them, in one
 * private preferences file whose name comes from the package. Each call fetches the
 * SharedPreferences through getPreferences and opens its own editor, so a put is one apply() of a
 * single key and nothing is batched across calls.
 */
package com.talraro.unitelavie.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All main-app settings live in the app's default preferences file. Writes use apply(), so they
 * are visible to later reads at once and reach the disk in the background.
 */
public class SharedPreferencesUtil {

    /**
     * The private constructor keeps the class from being instantiated, so it is used only through
     * its static methods.
     */
    private SharedPreferencesUtil() {
        // blank
    }

    private static SharedPreferences getPreferences(Context context) {
        // Context caches a SharedPreferences instance per file name, so calling this on every
        // access does not reread the file.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPreferences(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        // Gives defValue when the key is absent, and that may be null.
        return getPreferences(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Throws ClassCastException when the key holds a value of another type, for example an int.
     */
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * After removal, every getter returns the defValue its caller passes for this key.
     */
    public static void remove(Context context, String key) {
        getPreferences(context).edit().remove(key).apply();
    }
}
