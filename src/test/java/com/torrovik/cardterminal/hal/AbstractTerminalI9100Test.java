/*
 * Checks that, with the device model set to i9100, AbstractTerminal.getInstance picks the I9100
 * terminal. It also checks that init reports success exactly once before returning, with the i9100
 * card reader in place. The virtual device is reset first, and the static terminal instance is
 * dropped afterwards, so neither carries into other tests.
 */
package com.torrovik.cardterminal.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.device.VirtualDevice;

import com.sdk.common.logics.common.init.PreferencesStore;
import com.torrovik.cardterminal.hal.i9100.CardReader;
import com.torrovik.cardterminal.hal.i9100.I9100Terminal;
import com.torrovik.common.EncryptPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AbstractTerminalI9100Test {

    @After
    public void tearDown() {
        // Clearing the static instance lets the next test's getInstance pick a terminal for its
        // own model.
        AbstractTerminal.ourInstance = null;
    }

    @Test
    public void modelI9100IsPickedAndInitReportsSuccessOnce() {
        Context context = RuntimeEnvironment.getApplication();
        VirtualDevice.reset();
        ShadowBuild.setModel("i9100");
        AbstractTerminal terminal = AbstractTerminal.getInstance();
        assertTrue(terminal instanceof I9100Terminal);

        final int[] successes = {0};
        terminal.init(context, new PreferencesStore(), new EncryptPreferences(), new InitCallback() {
            @Override
            public void onSuccess() {
                successes[0]++;
            }

            @Override
            public void onError(Throwable throwable) {
                throw new AssertionError(throwable);
            }
        });

        // The count is read right after init with no looper run, so the success must come during
        // init itself.
        assertEquals(1, successes[0]);
        assertEquals("i9100", terminal.getModel());
        assertTrue(terminal.getCardReader() instanceof CardReader);
    }
}
