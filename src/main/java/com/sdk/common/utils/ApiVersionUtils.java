package com.sdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sdk.common.AppConfig;

/**
 * The app version the stored settings were made by. A fresh install (no onboarding yet) always
 * counts as a change, so its defaults get written.
 */
public class ApiVersionUtils {
    private static final String PREFS = "API_VERSION";
    private static final String KEY_VERSION = "VERSION";
    private static final String KEY_FRESH_INSTALL = "FRESH_INSTALL";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String currentVersion() {
        String version = AppConfig.getVersionName();
        return version == null ? "" : version;
    }

    public static void setFreshInstall(Context context, boolean freshInstall) {
        prefs(context).edit().putBoolean(KEY_FRESH_INSTALL, freshInstall).apply();
    }

    public static boolean isApiVersionChanged(Context context) {
        SharedPreferences p = prefs(context);
        return p.getBoolean(KEY_FRESH_INSTALL, true) || !currentVersion().equals(p.getString(KEY_VERSION, null));
    }

    public static void updateApiVersion(Context context) {
        prefs(context).edit().putString(KEY_VERSION, currentVersion()).apply();
    }
}
