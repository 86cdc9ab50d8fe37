/*
 * Checks the terminal that RunSupport.vendorTerminal builds for the P2000L model name, and the key
 * manager its crypto device exposes. Encryption results are compared with a two-key 3DES computed
 * here through the JCE, so the expected ciphertext does not come from the code under test. Every
 * test builds its terminal on the same activity, and tearDown passes that activity to
 * RunSupport.releaseTerminal after each test.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.basewin.services.PrinterBinder;
import com.basewin.services.ServiceManager;
import com.p30.cryptodevice.ExternalPinPad;
import com.torrovik.cardterminal.RunSupport;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import codec.HexConverter;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The P2000L model from its init over the vendor's service manager (its stand-in), with its own
 * pin pad or the P30 on its USB.
 */
@RunWith(RobolectricTestRunner.class)
public class P2000LTerminalTest {
    /**
     * A double-length key of 32 hex digits, or 16 bytes; one test saves it as the PIN master key
     * and the other as the temporary key, and both expect check value 08D7B4.
     */
    private static final String PIN_MASTER_KEY = "0123456789ABCDEFFEDCBA9876543210";
    private static final String DATA_KEY = "11111111111111112222222222222222";
    /**
     * A single 8-byte block, so ECB with no padding takes it whole.
     */
    private static final byte[] PIN_BLOCK = HexConverter.hexToBytes("041234FFFFFFFFFF");

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        RunSupport.releaseTerminal(activity);
    }

    @Test
    public void initTakesTheOwnPinPadWithoutAP30ThenReadsACardAndPrintsAReceipt() throws Exception {
        // vendorTerminal receives this counter, and the test expects exactly one success once init
        // and the card-and-print flow are done.
        AtomicInteger successes = new AtomicInteger();
        AbstractTerminal terminal = RunSupport.vendorTerminal(activity, "P2000L", successes);
        assertTrue(terminal instanceof P2000LTerminal);
        assertEquals("P2000LSIM0001", terminal.getSN());
        assertTrue(terminal.getCryptoDevice() instanceof com.torrovik.cardterminal.hal.p2000l.cryptodevice.CryptoDevice);

        // readCardThenPrint is fed the vendor service's static input; the printed lines are then
        // joined so the receipt text can be searched as one string.
        RunSupport.readCardThenPrint(terminal, activity, ServiceManager.input);
        assertTrue(String.join("\n", PrinterBinder.getPrinted()).contains("SALE 15.00 UAH"));
        assertEquals(1, successes.get());
    }

    @Test
    public void ownPinPadKeysGiveTheirCheckValueAndCipherThePinBlock() throws Exception {
        // A fresh terminal for this test; only its key manager is used.
        BaseKeyManager keys = RunSupport.vendorTerminal(activity, "P2000L", new AtomicInteger())
                .getCryptoDevice().getKeyManager();
        keys.saveKey(new KeyParams(KeyType.MPIN, HexConverter.hexToBytes(PIN_MASTER_KEY)));
        assertEquals("08D7B4", keys.getKeyKcvStr(new KeyParams(KeyType.MPIN, null)));
        // the PIN key comes under the PIN master key
        keys.saveKey(new KeyParams(KeyType.SPIN, HexConverter.hexToBytes("9B3A7B883A100F73B4ABA2BB791C50E7")));

        // The data key goes in as plain bytes; encrypting the PIN block with DEFAULT must match
        // 3DES under that key, and decrypting must give the block back.
        keys.saveKey(new KeyParams(KeyType.DK, HexConverter.hexToBytes(DATA_KEY)));
        byte[] encrypted = keys.encrypt(new KeyParams(KeyType.DEFAULT, PIN_BLOCK));
        assertArrayEquals(tripleDes(DATA_KEY, PIN_BLOCK), encrypted);
        assertArrayEquals(PIN_BLOCK, keys.decrypt(new KeyParams(KeyType.DEFAULT, encrypted)));
    }

    @Test
    public void initTakesTheP30OnItsUsbWhoseKeysGiveTheirCheckValueAndCipher() throws Exception {
        // A USB device whose product name is P30, with its own serial.
        UsbDevice p30 = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0D28, 0xCCDD, 2, 0, 0, "PAX", "P30", "1.0",
                new UsbConfiguration[0], "P30SN0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The second argument marks the device as permitted in the shadow USB manager before the
        // terminal is built.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(p30, true);
        AtomicInteger successes = new AtomicInteger();
        AbstractTerminal terminal = RunSupport.vendorTerminal(activity, "P2000L", successes);
        // With the device present, the pin pad must be the external one and already connected when
        // init returns.
        assertTrue(terminal.getPinPad() instanceof ExternalPinPad);
        assertTrue(terminal.getPinPad().isConnected());
        assertNotNull(terminal.getCardReader());

        BaseKeyManager keys = terminal.getCryptoDevice().getKeyManager();
        // The same key bytes saved as TEMP must give the same check value as they do under MPIN in
        // the other test.
        keys.saveKey(new KeyParams(KeyType.TEMP, HexConverter.hexToBytes(PIN_MASTER_KEY)));
        assertEquals("08D7B4", keys.getKeyKcvStr(new KeyParams(KeyType.TEMP, null)));
        keys.saveKey(new KeyParams(KeyType.DK, HexConverter.hexToBytes(DATA_KEY)));
        // the PIN block is ciphered under the data key the host loads as the DK
        assertArrayEquals(tripleDes(DATA_KEY, PIN_BLOCK), keys.encrypt(new KeyParams(KeyType.DEFAULT, PIN_BLOCK)));
        assertEquals(1, successes.get());
    }

    /**
     * Two-key 3DES: the first 8 bytes are appended to form K1 K2 K1, so 32 hex digits plus 16 make
     * 48, a 24-byte DESede key. NoPadding needs data in multiples of 8 bytes.
     */
    private static byte[] tripleDes(String key, byte[] data) throws Exception {
        byte[] k = HexConverter.hexToBytes(key + key.substring(0, 16));
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return cipher.doFinal(data);
    }
}
