/*
 * Reads and writes booleans in one private SharedPreferences file named by PREFERENCES.
 */
package com.torrovik.asap.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The ASAP library's own settings (for example LOG_ENABLE). */
public class PreferenceUtils {
    private static final String PREFERENCES = "com.torrovik.asap";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * apply changes the in-memory value at once and writes it to disk in the background.
     */
    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Returns defaultValue when the key was never stored.
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return get(context).getBoolean(key, defaultValue);
    }
}
