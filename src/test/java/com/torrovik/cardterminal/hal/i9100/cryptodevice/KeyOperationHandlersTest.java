/*
 * Loads a key chain into the i9100 pin pad and checks the results against values computed here
 * with the JDK's DES ciphers. The KLK is saved in clear, the master key under the KLK and the MAC
 * session key under the master. After that, the session key's check value and retail MAC must
 * match. A session key saved while no master is loaded must fail. The keys and ecb are shared with
 * the pin entry test in this package.
 */
package com.torrovik.cardterminal.hal.i9100.cryptodevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.device.VirtualDevice;

import com.selderix.sdk.pinpad.PinPadProviderImpl;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import codec.HexConverter;

@RunWith(RobolectricTestRunner.class)
public class KeyOperationHandlersTest {

    static final byte[] KLK = HexConverter.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
    static final byte[] MASTER = HexConverter.hexToBytes("89ABCDEF0123456776543210FEDCBA98");
    static final byte[] SESSION = HexConverter.hexToBytes("00112233445566778899AABBCCDDEEFF");

    private PinPadProviderImpl pinPad;

    @Before
    public void setUp() {
        VirtualDevice.reset();
        pinPad = PinPadProviderImpl.getInstance();
    }

    @Test
    public void macKeyUnderMasterKeyGivesCheckValueAndRetailMac() throws Exception {
        new MasterKeyOperationHandler(pinPad, 1, 0, CryptoDeviceErrors.NOT_LOADED_KCV_KLK_KEY).saveKey(KLK);
        new MasterKeyOperationHandler(pinPad, 2, 1, CryptoDeviceErrors.NOT_LOADED_MMAC)
                .saveKey(ecb(Cipher.ENCRYPT_MODE, KLK, MASTER));
        SMACKeyOperationHandler smac = SMACKeyOperationHandler.getInstance(pinPad);
        smac.saveKey(ecb(Cipher.ENCRYPT_MODE, MASTER, SESSION));

        // The check value is the first three bytes, six hex digits, of a zero block encrypted
        // under the session key.
        assertEquals(HexConverter.toHex(ecb(Cipher.ENCRYPT_MODE, SESSION, new byte[8])).substring(0, 6),
                smac.getKeyKcvStr());
        // 20 bytes long, so retailMac pads it with four zero bytes to 24, which is three DES
        // blocks.
        byte[] data = "0123456789ABCDEF0123".getBytes();
        assertArrayEquals(retailMac(SESSION, data), smac.calcMAC(data));
    }

    @Test
    public void workKeyWithoutItsMasterKeyIsNotLoaded() {
        try {
            SMACKeyOperationHandler.getInstance(pinPad).saveKey(SESSION);
            fail();
        } catch (CryptoDeviceException e) {
            // VirtualDevice.reset in setUp leaves no master key loaded, so the SMAC save fails
            // with this code.
            assertEquals(CryptoDeviceErrors.NOT_LOADED_SMAC, e.getErrorCode());
        }
    }

    /** ANSI X9.19: DES CBC with the left half, the last result deciphered with the right half and enciphered with the left. */
    static byte[] retailMac(byte[] key, byte[] data) throws Exception {
        // Zero-pads up to the next multiple of 8: data that is already a multiple of 8 gets no
        // padding, and empty data leaves only the final step, applied to a zero state.
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        byte[] left = Arrays.copyOf(key, 8);
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        byte[] state = new byte[8];
        for (int off = 0; off < padded.length; off += 8) {
            for (int i = 0; i < 8; i++) {
                state[i] ^= padded[off + i];
            }
            state = ecb(Cipher.ENCRYPT_MODE, left, state);
        }
        return ecb(Cipher.ENCRYPT_MODE, left, ecb(Cipher.DECRYPT_MODE, right, state));
    }

    /** DES for an 8-byte key, 3DES for a 16-byte one. */
    static byte[] ecb(int mode, byte[] key, byte[] data) throws Exception {
        boolean single = key.length == 8;
        // For two-key 3DES the 16-byte key becomes K1 K2 K1: copyOf pads it with zeros to 24
        // bytes, then its first 8 bytes are copied into the last 8.
        byte[] cipherKey = single ? key : Arrays.copyOf(key, 24);
        if (!single) {
            System.arraycopy(key, 0, cipherKey, 16, 8);
        }
        Cipher cipher = Cipher.getInstance(single ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(cipherKey, single ? "DES" : "DESede"));
        return cipher.doFinal(data);
    }
}
