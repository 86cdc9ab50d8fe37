package com.torrovik.common;

import android.content.Context;

/**
 * Plain (not encrypted) key-value settings of the terminal, supplied by the app to the HAL.
 */
public interface TerminalPreferences {

    void saveData(Context context, String key, String value);

    String getData(Context context, String key);
}
