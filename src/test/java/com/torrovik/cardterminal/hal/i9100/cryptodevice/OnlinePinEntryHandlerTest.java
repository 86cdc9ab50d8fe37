/*
 * Runs online PIN entry on the i9100 with keys queued on VirtualDevice and checks the PIN block by
 * deciphering it with the session key and removing the PAN field. setUp loads the KLK, the PIN
 * master key under the KLK and the PIN session key under the master, reusing the other test's keys
 * and ecb. enterPin registers buttons and views, queues the keys, starts entry and polls until the
 * state changes. getPinBlock is also called directly for a PIN of 12 digits.
 */
package com.torrovik.cardterminal.hal.i9100.cryptodevice;

import static com.torrovik.cardterminal.hal.i9100.cryptodevice.KeyOperationHandlersTest.KLK;
import static com.torrovik.cardterminal.hal.i9100.cryptodevice.KeyOperationHandlersTest.MASTER;
import static com.torrovik.cardterminal.hal.i9100.cryptodevice.KeyOperationHandlersTest.SESSION;
import static com.torrovik.cardterminal.hal.i9100.cryptodevice.KeyOperationHandlersTest.ecb;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.device.VirtualDevice;
import android.widget.Button;

import com.selderix.sdk.pinpad.PinPadProviderImpl;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.AbstractPinEntryHandler;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.PinPadCallback;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;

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
    private OnlinePinEntryHandler handler;
    /**
     * Incremented by onNumPressed; the four digits in 1234 bring it to four.
     */
    private int digits;

    @Before
    public void setUp() throws Exception {
        VirtualDevice.reset();
        PinPadProviderImpl pinPad = PinPadProviderImpl.getInstance();
        new MasterKeyOperationHandler(pinPad, 1, 0, CryptoDeviceErrors.NOT_LOADED_KCV_KLK_KEY).saveKey(KLK);
        MPINKeyOperationHandler.getInstance(pinPad).saveKey(ecb(Cipher.ENCRYPT_MODE, KLK, MASTER));
        SPINKeyOperationHandler.getInstance(pinPad).saveKey(ecb(Cipher.ENCRYPT_MODE, MASTER, SESSION));
        handler = new OnlinePinEntryHandler(pinPad, null, new PinPadViewConfigurator());
    }

    @Test
    public void pinBlockFromKeyedPinHoldsPinAndPan() throws Exception {
        byte[] block = new byte[8];
        assertEquals(AbstractPinEntryHandler.PIN_ENTERED, enterPin("1234\n", block));
        assertEquals(4, digits);

        // Deciphering gives the PIN field XORed with the PAN field, and XORing again leaves the
        // format 0 PIN field: 0, length 4, PIN 1234, then F padding.
        byte[] clear = ecb(Cipher.DECRYPT_MODE, SESSION, block);
        // Four zeros followed by the 12 rightmost PAN digits without the check digit:
        // 411111111111111 gives 111111111111.
        byte[] panField = HexConverter.hexToBytes("0000111111111111");
        for (int i = 0; i < 8; i++) {
            clear[i] ^= panField[i];
        }
        assertEquals("041234FFFFFFFFFF", HexConverter.toHex(clear));
    }

    @Test
    public void twelveDigitPinLengthIsOneHexDigit() throws Exception {
        byte[] block = handler.getPinBlock("4111111111111111".getBytes(), "123456789012".getBytes());

        byte[] clear = ecb(Cipher.DECRYPT_MODE, SESSION, block);
        byte[] panField = HexConverter.hexToBytes("0000111111111111");
        for (int i = 0; i < 8; i++) {
            clear[i] ^= panField[i];
        }
        // A length of 12 is written as 0x0C right after the format digit 0, then come the 12 PIN
        // digits and FF as padding.
        assertEquals("0C123456789012FF", HexConverter.toHex(clear));
    }

    @Test
    public void cancelKeyCancelsEntry() throws Exception {
        // The queue holds 1, 2 and X, and entry ends cancelled.
        assertEquals(AbstractPinEntryHandler.PIN_CANCELLED, enterPin("12X", new byte[8]));
    }

    private Button enteredView;
    private Button echoView;

    private int enterPin(String keys, byte[] block) throws Exception {
        // Every digit and the back, enter and cancel keys get a button, given 100 by 60 bounds by
        // laidOut.
        for (String name : new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "back", "enter", "cancel"}) {
            handler.addPinPadButton(name, laidOut(new Button(context)));
        }
        // the configurator holds its views weakly: the test keeps them
        enteredView = laidOut(new Button(context));
        echoView = laidOut(new Button(context));
        handler.getPinPadViewConfigurator().setPinEnteredView(enteredView);
        handler.getPinPadViewConfigurator().setPinEchoView(echoView);
        handler.setPinPadCallback(new PinPadCallback() {
            public void onNumPressed() {
                digits++;
            }

            public void onOkPressed() {
            }

            public void onBackPressed() {
            }

            public void onCancelPressed() {
            }

            public void onClearPressed() {
            }
        });
        // The keys are queued before entry starts; the loop then polls onlinePinEntered every 50
        // ms until the state leaves PIN_ENTRY_IN_PROGRESS or 5 s pass, and the last state is
        // returned even on timeout.
        VirtualDevice.pressKeys(keys);
        handler.startOnlinePinEntry("4111111111111111", new byte[]{4, 12});
        long deadline = System.currentTimeMillis() + 5000;
        int state;
        while ((state = handler.onlinePinEntered(block)) == AbstractPinEntryHandler.PIN_ENTRY_IN_PROGRESS
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // Entry is stopped whatever the final state, so a timed-out entry does not run on into the
        // next test.
        handler.stopOnlinePinEntry();
        return state;
    }

    private static Button laidOut(Button button) {
        button.layout(0, 0, 100, 60);
        return button;
    }
}
