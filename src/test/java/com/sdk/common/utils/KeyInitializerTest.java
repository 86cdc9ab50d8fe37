/*
 * Checks KeyInitializer.initKeys on two terminals made by RunSupport.vendorTerminal. With the
 * tap2phone flag on, the KLK, MMAC and MPIN keys are stored and no dialog appears. With the other
 * vendor, the store refuses a key, and an error dialog starting with the NOT_LOADED_MMAC code
 * appears and closes on its positive button. tearDown turns the flag off and releases the terminal
 * so each test starts over.
 */
package com.sdk.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.sdk.common.AppConfig;
import com.torrovik.cardterminal.RunSupport;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KeyInitializerTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own activity built and set
     * up by Robolectric.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        AppConfig.setTap2Phone(false);
        RunSupport.releaseTerminal(activity);
    }

    @Test
    public void softPosStoresTheZeroKeys() throws Exception {
        // The flag is set before the terminal is made; tearDown clears it again.
        AppConfig.setTap2Phone(true);
        BaseKeyManager keys = RunSupport.vendorTerminal(activity, "tap2phone", new AtomicInteger())
                .getCryptoDevice().getKeyManager();
        KeyInitializer.initKeys(activity);
        // DES of a zero block under the zero key is 8CA64DE9C1B123A7
        for (KeyType keyType : new KeyType[]{KeyType.KLK, KeyType.MMAC, KeyType.MPIN}) {
            // Only the first six hex digits of each key's check value are compared.
            assertEquals("8CA64D", keys.getKeyKcvStr(new KeyParams(keyType, null)));
        }
        // The condition never holds, so idleUntil runs for its full 100 ms, giving any dialog from
        // initKeys time to appear before the check that none did.
        RunSupport.idleUntil(() -> false, 100);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aKeyTheStoreRefusesShowsTheErrorDialog() {
        // the P2000L's own pin pad keeps no MMAC
        RunSupport.vendorTerminal(activity, "P2000L", new AtomicInteger());
        KeyInitializer.initKeys(activity);
        // The dialog may come after initKeys returns, so the test waits up to 5000 ms for it and
        // fails if it never appears.
        assertTrue(RunSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message doubles as the assertion text, so a failure shows what was displayed.
        assertTrue(message, message.startsWith(CryptoDeviceErrors.NOT_LOADED_MMAC.code()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles again after the click so the dismissal has run before isShowing is checked.
        RunSupport.idleUntil(() -> false, 100);
        assertFalse(dialog.isShowing());
    }
}
