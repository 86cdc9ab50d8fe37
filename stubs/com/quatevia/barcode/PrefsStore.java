/*
 * Stand-in for a part of the barcode decoder library (com.quatevia.barcode) that is not in the
 * project: the members KeySlot calls.
 */
package com.quatevia.barcode;

import android.content.Context;

/** The decoder's stored device values (MAC, IMEI), kept in the app's shared preferences. */
class PrefsStore {
    private static final String NAME = "decode_library";

    static String getString(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    static void put(Context context, String key, String value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
