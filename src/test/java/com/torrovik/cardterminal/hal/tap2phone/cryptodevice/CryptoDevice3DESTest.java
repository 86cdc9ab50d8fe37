/*
 * Exercises the 3DES crypto device's key manager under Robolectric's application context. One test
 * saves keys, checks a check value and checks that ECB and IV-based encryption both round-trip.
 * The other formats the store and expects each request about a missing key to throw its own error
 * code. A new manager is made for each test method.
 */
package com.torrovik.cardterminal.hal.tap2phone.cryptodevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.Tap2PhoneKeyParam;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import codec.HexConverter;

@RunWith(RobolectricTestRunner.class)
public class CryptoDevice3DESTest {
    private final BaseKeyManager keyManager = new CryptoDevice3DES(RuntimeEnvironment.getApplication()).getKeyManager();

    @Test
    public void savedKeyGivesItsCheckValueAndCiphersBack() throws CryptoDeviceException {
        // An all-zero 16-byte key, saved as the KLK.
        keyManager.saveKey(new KeyParams(KeyType.KLK, new byte[16]));
        // DES of a zero block under the zero key is 8CA64DE9C1B123A7
        assertEquals("8CA64D", keyManager.getKeyKcvStr(new KeyParams(KeyType.KLK, null)));

        keyManager.saveKey(new KeyParams(KeyType.DK, HexConverter.hexToBytes("0123456789ABCDEFFEDCBA9876543210")));
        // Two identical 8-byte blocks, chosen so the two modes can be told apart by their output.
        byte[] data = HexConverter.hexToBytes("41111111111111114111111111111111");
        byte[] ecb = keyManager.encrypt(new KeyParams(KeyType.DEFAULT, data));
        // ECB ciphers each block on its own, so equal plain blocks give equal cipher blocks.
        assertArrayEquals(Arrays.copyOf(ecb, 8), Arrays.copyOfRange(ecb, 8, 16));
        assertArrayEquals(data, keyManager.decrypt(new KeyParams(KeyType.DEFAULT, ecb)));

        byte[] iv = HexConverter.hexToBytes("0001020304050607");
        // With an IV the first cipher block is expected to feed into the second, as in CBC, so the
        // two halves must differ; decrypting with the same IV must give the data back.
        byte[] cbc = keyManager.encrypt(new Tap2PhoneKeyParam(KeyType.DEFAULT, data, iv, false, false, null));
        assertFalse(Arrays.equals(Arrays.copyOf(cbc, 8), Arrays.copyOfRange(cbc, 8, 16)));
        assertArrayEquals(data, keyManager.decrypt(new Tap2PhoneKeyParam(KeyType.DEFAULT, cbc, iv, false, false, null)));
    }

    @Test
    public void missingKeysReportTheirErrors() throws CryptoDeviceException {
        keyManager.saveKey(new KeyParams(KeyType.MMAC, new byte[16]));
        // The MMAC saved just before is wiped by format, so its error below shows that format
        // cleared the key, not that it was never saved.
        keyManager.format();

        assertError(CryptoDeviceErrors.NOT_CALC_KCV_KLK, new KeyParams(KeyType.KLK, null));
        assertError(CryptoDeviceErrors.NOT_LOADED_MMAC, new KeyParams(KeyType.MMAC, null));
        try {
            // A 5-byte LOG key; the test expects NOT_LOADED_LOG_KEY, and fail() catches the case
            // where the save succeeds.
            keyManager.saveKey(new KeyParams(KeyType.LOG, new byte[5]));
            fail();
        } catch (CryptoDeviceException e) {
            assertEquals(CryptoDeviceErrors.NOT_LOADED_LOG_KEY, e.getErrorCode());
        }
    }

    /**
     * Asks for a check value and passes only if the call throws with the expected code; a returned
     * value fails the test.
     */
    private void assertError(CryptoDeviceErrors expected, KeyParams params) {
        try {
            keyManager.getKeyKcvStr(params);
            fail();
        } catch (CryptoDeviceException e) {
            assertEquals(expected, e.getErrorCode());
        }
    }
}
