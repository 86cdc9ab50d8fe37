/*
 * Checks how AbstractTerminal.getInstance picks a terminal from the app configuration, and that
 * the tap-to-phone terminal initialises. The init test starts its result as an error, so a missing
 * callback fails just like a reported error. tearDown clears the static instance and resets the
 * tap-to-phone switch and flavour, so one test's setup never reaches the other.
 */
package com.torrovik.cardterminal.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sdk.common.AppConfig;
import com.sdk.common.logics.common.init.PreferencesStore;
import com.torrovik.cardterminal.hal.tap2phone.Tap2PhoneTerminal;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.EncryptPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AbstractTerminalTest {

    @After
    public void tearDown() {
        AbstractTerminal.ourInstance = null;
        AppConfig.setTap2Phone(false);
        AppConfig.setFlavor(null);
    }

    @Test
    public void tap2PhoneModelIsPickedAndInitSucceeds() {
        Context context = RuntimeEnvironment.getApplication();
        AppConfig.setTap2Phone(true);
        AbstractTerminal terminal = AbstractTerminal.getInstance();
        assertTrue(terminal instanceof Tap2PhoneTerminal);

        // If init calls neither callback method, this placeholder stays and assertNull fails.
        final Throwable[] result = {new AssertionError("no callback")};
        terminal.init(context, new PreferencesStore(), new EncryptPreferences(), new InitCallback() {
            @Override
            public void onSuccess() {
                result[0] = null;
            }

            @Override
            public void onError(Throwable throwable) {
                result[0] = throwable;
            }
        });

        assertNull(result[0]);
        assertEquals("SOFTPOS", terminal.getModel());
        assertFalse(terminal.getLED().hasLED());
        // init switches the APDU log off
        assertFalse(APDULogEvent.req(new APDUCommand(), context).enable());
    }

    @Test
    public void emulatorFlavourPicksTap2PhoneAndNoKnownModelPicksNone() {
        // With tap-to-phone off, no flavour set and Robolectric's default model, getInstance finds
        // no terminal.
        assertNull(AbstractTerminal.getInstance());

        AppConfig.setFlavor("Emulator");
        // Only the flavour changed since the null result, so the Emulator flavour alone selects
        // tap-to-phone.
        assertTrue(AbstractTerminal.getInstance() instanceof Tap2PhoneTerminal);
    }
}
