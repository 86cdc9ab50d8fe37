package com.sdk.common.utils.database.preferences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String settings in the app's default preferences file (<package>_preferences), where
 * Translator also reads LOCALE_PREFIX.
 */
public class PreferenceReader {

    private PreferenceReader() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Never null: an unset key reads as "".
     */
    public static String read(Context context, String key) {
        return getString(context, key, "");
    }

    public static void write(Context context, String key, String value) {
        putString(context, key, value);
    }

    /**
     * Null when the key is unset.
     */
    public static String getString(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }
}
