/*
 * Implements TerminalPreferences by passing string saves and reads for a key directly to
 * PreferenceReader, with no extra processing.
 */
package com.sdk.common.logics.common.init;

import android.content.Context;

import com.torrovik.common.TerminalPreferences;
import com.sdk.common.utils.database.preferences.PreferenceReader;

public class PreferencesStore implements TerminalPreferences {
    @Override
    public void saveData(Context context, String key, String value) {
        PreferenceReader.putString(context, key, value);
    }

    @Override
    public String getData(Context context, String key) {
        return PreferenceReader.getString(context, key);
    }
}
