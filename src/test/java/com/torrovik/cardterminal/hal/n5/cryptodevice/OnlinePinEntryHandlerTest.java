/*
 * Runs online PIN entry on the n5 in two key modes. The first uses a PIN session key under a
 * master key and is checked by deciphering and removing the PAN field. The second uses DUKPT from
 * an injected BDK and is checked against a fixed block. enterPin registers buttons, queues 1234
 * and enter, starts entry, runs the main looper and polls the handler until the PIN is in. The
 * handler is built around the DUKPTOperator that the DUKPT test loads, and setUp formats the pin
 * pad first.
 */
package com.torrovik.cardterminal.hal.n5.cryptodevice;

import static com.torrovik.cardterminal.hal.n5.cryptodevice.KeyOperationHandlersTest.MASTER;
import static com.torrovik.cardterminal.hal.n5.cryptodevice.KeyOperationHandlersTest.SESSION;
import static com.torrovik.cardterminal.hal.n5.cryptodevice.KeyOperationHandlersTest.tdes;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.Button;

import com.dorvovan.oaf.apiv3.DeviceEngineFactory;
import com.dorvovan.oaf.apiv3.device.pinpad.DukptKeyType;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.AbstractPinEntryHandler;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.PinPadCallback;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.xinguodu.ddiinterface.VirtualDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.crypto.Cipher;

import codec.HexConverter;

@RunWith(RobolectricTestRunner.class)
public class OnlinePinEntryHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private PinPad pinPad;
    private DUKPTOperator dukpt;
    private OnlinePinEntryHandler handler;
    /**
     * Incremented only by onCancelPressed.
     */
    private int cancels;

    @Before
    public void setUp() {
        VirtualDevice.reset();
        pinPad = DeviceEngineFactory.create(context).getPinPad();
        pinPad.format();
        dukpt = new DUKPTOperator(pinPad);
        handler = new OnlinePinEntryHandler(pinPad, null, dukpt);
    }

    @Test
    public void pinBlockFromKeyedPinHoldsPinAndPan() throws Exception {
        new MasterKeyOperationHandler(pinPad, 1, CryptoDeviceErrors.NOT_LOADED_MPIN).saveKey(MASTER);
        SPINKeyOperationHandler.getInstance(pinPad).saveKey(tdes(Cipher.ENCRYPT_MODE, MASTER, SESSION));

        // Deciphering with SESSION and XORing with the PAN field for 4111111111111111 leaves the
        // clear format 0 field for PIN 1234.
        byte[] clear = tdes(Cipher.DECRYPT_MODE, SESSION, enterPin("4111111111111111"));
        byte[] panField = HexConverter.hexToBytes("0000111111111111");
        for (int i = 0; i < 8; i++) {
            clear[i] ^= panField[i];
        }
        assertEquals("041234FFFFFFFFFF", HexConverter.toHex(clear));

        // stopping after a good PIN reports no cancel
        handler.stopOnlinePinEntry();
        assertEquals(0, cancels);
    }

    @Test
    public void dukptPinBlockMatchesAnsiVector() throws Exception {
        byte[] bdk = HexConverter.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
        // 16 is the BDK length in bytes, and the KSN given ends in a zero counter.
        assertEquals(0, pinPad.injectDukptKey(DUKPTOperator.DUKPT_KEY_INDEX, DukptKeyType.BDK, bdk, 16,
                HexConverter.hexToBytes("FFFF9876543210E00000")));
        // Moves the counter from 0 to 1, so the PIN block is made under the key for the KSN ending
        // in 00001.
        dukpt.increaseKSN();
        assertEquals("FFFF9876543210E00001", dukpt.getKSNStr());

        // For this BDK, KSN FFFF9876543210E00001, PAN 4012345678909 and PIN 1234, the encrypted
        // PIN block must be 1B9C1845EB993A7A.
        assertEquals("1B9C1845EB993A7A", HexConverter.toHex(enterPin("4012345678909")));
    }

    private byte[] enterPin(String pan) throws Exception {
        for (String name : new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "back", "enter", "cancel"}) {
            Button button = new Button(context);
            button.layout(0, 0, 100, 60);
            handler.addPinPadButton(name, button);
        }
        handler.setPinPadCallback(new PinPadCallback() {
            public void onNumPressed() {
            }

            public void onOkPressed() {
            }

            public void onBackPressed() {
            }

            public void onCancelPressed() {
                cancels++;
            }

            public void onClearPressed() {
            }
        });
        VirtualDevice.pressKeys("1234\n");
        handler.startOnlinePinEntry(pan, new byte[]{4, 12});
        // Runs the tasks waiting on the main looper, so work that startOnlinePinEntry posted there
        // happens before polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        byte[] block = new byte[8];
        long deadline = System.currentTimeMillis() + 5000;
        // Polls every 50 ms for up to 5 s. The assert after the loop calls onlinePinEntered once
        // more and fails if entry timed out or ended in another state.
        while (handler.onlinePinEntered(block) == AbstractPinEntryHandler.PIN_ENTRY_IN_PROGRESS
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(AbstractPinEntryHandler.PIN_ENTERED, handler.onlinePinEntered(block));
        return block;
    }
}
