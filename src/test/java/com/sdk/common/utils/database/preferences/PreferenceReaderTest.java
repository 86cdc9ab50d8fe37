/*
 * Checks PreferenceReader against the app's shared preferences. For an unset key, read gives ""
 * while getString gives null, and putString writes into the preferences file named after the
 * package with "_preferences" appended.
 */
package com.sdk.common.utils.database.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceReaderTest {

    @Test
    public void unsetKeysReadEmptyAndValuesLandInTheDefaultPreferences() {
        Context context = RuntimeEnvironment.getApplication();

        assertEquals("", PreferenceReader.read(context, "ARIA_IP"));
        assertNull(PreferenceReader.getString(context, "ARIA_IP"));

        // SetLocaleCommand writes here; Translator reads the app's default preferences file.
        PreferenceReader.putString(context, "LOCALE_PREFIX", "EN");
        // That name is the file Android uses for an app's default shared preferences, so code
        // reading the default preferences sees the value written here.
        assertEquals("EN", context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("LOCALE_PREFIX", null));
    }
}
