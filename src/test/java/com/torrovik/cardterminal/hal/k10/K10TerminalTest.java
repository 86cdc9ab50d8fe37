/*
 * Starts the K10 terminal through RunSupport and checks its identity, a card read with a receipt,
 * its key manager and its serial port. The key test formats the key store and shows that an empty
 * TEMP slot has no check value. It then loads the same 16-byte key as TEMP and as DK and ciphers a
 * zero block both ways. The serial test opens RS232 at 9600 8N1 and reads back the three bytes it
 * wrote. Teardown releases the terminal after each test.
 */
package com.torrovik.cardterminal.hal.k10;

import android.app.Activity;

import com.pos.sdk.a_2;
import com.pos.sdk.printer.VirtualPrinterService;
import com.torrovik.cardterminal.RunSupport;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import codec.HexConverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The K10 model from its init, which gets the device manager from the vendor's SDK (its stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class K10TerminalTest {
    private static final byte[] KEY = HexConverter.hexToBytes("0123456789ABCDEFFEDCBA9876543210");

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        RunSupport.releaseTerminal(activity);
    }

    /**
     * A fresh AtomicInteger is passed because no K10 test checks its count.
     */
    private AbstractTerminal k10() {
        AbstractTerminal terminal = RunSupport.vendorTerminal(activity, "K10", new AtomicInteger());
        assertTrue(terminal instanceof K10Terminal);
        return terminal;
    }

    @Test
    public void initGetsTheDeviceThenReadsACardAndPrintsAReceipt() throws Exception {
        AbstractTerminal terminal = k10();
        assertEquals("K10SIM0000001", terminal.getSN());
        assertEquals("V1.0", terminal.getFirmware());

        RunSupport.readCardThenPrint(terminal, activity, a_2.input);
        assertTrue(VirtualPrinterService.getPrinted().contains("SALE 15.00 UAH"));
        assertTrue(VirtualPrinterService.getPrinted().contains("APPROVED"));
    }

    @Test
    public void keysLoadIntoThePinPadSlotsAndCipher() throws Exception {
        BaseKeyManager keys = k10().getCryptoDevice().getKeyManager();
        // Formatting comes first, so the TEMP slot starts empty and the next lookup must fail.
        assertTrue(keys.format());
        CryptoDeviceException none = assertThrows(CryptoDeviceException.class,
                () -> keys.getKeyKcvStr(new KeyParams(KeyType.TEMP, null)));
        assertEquals(CryptoDeviceErrors.NOT_LOADED_TEMP_KEY, none.getErrorCode());

        keys.saveKey(new KeyParams(KeyType.TEMP, KEY));
        // Matches the first three bytes of the DK block below, which the same key makes from a
        // zero block.
        assertEquals("08D7B4", keys.getKeyKcvStr(new KeyParams(KeyType.TEMP, null)));

        keys.saveKey(new KeyParams(KeyType.DK, KEY));
        // An all-zero 8-byte block under KEY gives 08D7B4FB629D0885, and decrypt must return the
        // zeros.
        byte[] block = keys.encrypt(new KeyParams(KeyType.DK, new byte[8]));
        assertEquals("08D7B4FB629D0885", HexConverter.toHexString(block));
        assertArrayEquals(new byte[8], keys.decrypt(new KeyParams(KeyType.DK, block)));

        CryptoDeviceException bad = assertThrows(CryptoDeviceException.class,
                () -> keys.saveKey(new KeyParams(KeyType.DK, new byte[5])));
        assertEquals(CryptoDeviceErrors.NOT_LOADED_SYMMETRIC_KEY, bad.getErrorCode());
    }

    @Test
    public void serialPortCarriesWhatIsWritten() throws Exception {
        BaseSerial serial = k10().getSerial();
        serial.open(BaseSerial.BaudRate.BAUD_RATE_9600, BaseSerial.DataBits.DATA_BITS_8, BaseSerial.Parity.NO,
                BaseSerial.StopBits.STOP_BITS_1, new BaseSerial.Port(BaseSerial.PortType.RS232, null, 0));
        serial.write("ABC".getBytes());
        // Reads back what was written, asking for exactly the three bytes of ABC with a limit of
        // 1000.
        assertEquals("ABC", new String(serial.read(1000, 3)));
        serial.close();
    }
}
