package com.sdk.common;

import android.content.Context;

import com.google.gson.Gson;

/**
 * Keeps the CashboxSettings as JSON in the app's preferences.
 */
public class CashboxSettingsStorage {
    private static final String PREFS = "CASHBOX_SETTINGS";
    private static final String KEY = "SETTINGS";

    /**
     * The stored settings, or empty settings (every section null) when none are stored.
     */
    public static CashboxSettings loadSettings(Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        CashboxSettings settings = json == null ? null : new Gson().fromJson(json, CashboxSettings.class);
        return settings == null ? new CashboxSettings() : settings;
    }

    public static void saveSettings(CashboxSettings settings, Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, new Gson().toJson(settings)).apply();
    }
}
