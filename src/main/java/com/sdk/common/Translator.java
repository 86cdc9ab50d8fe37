package com.sdk.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.torrovik.utils.logger.Logger;

import java.util.Locale;

/**
 * Texts by key, from the app's string resources in the locale stored under LOCALE_PREFIX.
 * A key with no text (or any key before load) translates to itself.
 */
public class Translator {
    private static final String TAG = "Translator";
    private static final String LOCALE_PREFIX = "LOCALE_PREFIX";

    private static final Translator instance = new Translator();

    private volatile Resources resources;
    private volatile String packageName;

    public static Translator getInstance() {
        return instance;
    }

    private Translator() {
    }

    /**
     * Loads the texts of the stored locale; an empty prefix keeps the device locale.
     */
    public void load(Context context) {
        // The app's default shared preferences
        String prefix = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString(LOCALE_PREFIX, "");
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        if (prefix != null && !prefix.isEmpty()) {
            configuration.setLocale(new Locale(prefix.toLowerCase(Locale.ROOT)));
        }
        packageName = context.getPackageName();
        resources = context.createConfigurationContext(configuration).getResources();
        Logger.instance().d(TAG, "Loaded texts for locale " + configuration.getLocales().get(0));
    }

    public String get(String key) {
        Resources res = resources;
        if (res == null || key == null || key.isEmpty()) {
            return key;
        }
        // getIdentifier takes a numeric name (a pinpad key "7") for the id itself; no string has one
        int id = Character.isDigit(key.charAt(0)) ? 0 : res.getIdentifier(key, "string", packageName);
        if (id == 0) {
            return key;
        }
        return res.getString(id);
    }
}
