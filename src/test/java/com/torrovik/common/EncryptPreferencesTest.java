/*
 * Saves a value under a key and reads it back through a second EncryptPreferences instance. It
 * then checks that the raw ENCRYPT_PREFERENCES shared preferences do not hold the plain text.
 * Finally it removes the key and expects null.
 */
package com.torrovik.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptPreferencesTest {

    @Test
    public void valueIsReadBackButNotStoredInPlain() {
        Context context = RuntimeEnvironment.getApplication();
        EncryptPreferences preferences = new EncryptPreferences();

        preferences.saveData(context, "HASH", "secret-value");

        // A new instance reads the value, so it must come from storage and not from the object
        // that saved it.
        assertEquals("secret-value", new EncryptPreferences().getData(context, "HASH"));
        String stored = context.getSharedPreferences("ENCRYPT_PREFERENCES", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(stored.contains("secret-value"));

        preferences.removeData(context, "HASH");
        assertNull(preferences.getData(context, "HASH"));
    }
}
