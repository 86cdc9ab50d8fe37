/*
 * Loads keys into the n5 pin pad through its operation handlers and checks them with the JDK's
 * 3DES. A MAC session key sent under a clear master key must report the check value computed here.
 * A symmetric key saved in clear must encrypt data into something different and decrypt it back.
 * setUp resets VirtualDevice and formats the pin pad so that no key carries over; MASTER, SESSION
 * and tdes are shared with the pin entry test.
 */
package com.torrovik.cardterminal.hal.n5.cryptodevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorvovan.oaf.apiv3.DeviceEngineFactory;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.xinguodu.ddiinterface.VirtualDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import codec.HexConverter;

@RunWith(RobolectricTestRunner.class)
public class KeyOperationHandlersTest {

    static final byte[] MASTER = HexConverter.hexToBytes("0123456789ABCDEFFEDCBA9876543210");
    static final byte[] SESSION = HexConverter.hexToBytes("00112233445566778899AABBCCDDEEFF");

    private PinPad pinPad;

    @Before
    public void setUp() {
        VirtualDevice.reset();
        pinPad = DeviceEngineFactory.create(RuntimeEnvironment.getApplication()).getPinPad();
        pinPad.format();
    }

    @Test
    public void sessionKeyUnderMasterKeyGivesItsCheckValue() throws Exception {
        new MasterKeyOperationHandler(pinPad, 2, CryptoDeviceErrors.NOT_LOADED_MMAC).saveKey(MASTER);
        SMACKeyOperationHandler smac = SMACKeyOperationHandler.getInstance(pinPad);
        smac.saveKey(tdes(Cipher.ENCRYPT_MODE, MASTER, SESSION));

        // On this pin pad the check value is four bytes, eight hex digits, of a zero block
        // encrypted under the session key.
        String kcv = HexConverter.toHex(tdes(Cipher.ENCRYPT_MODE, SESSION, new byte[8])).substring(0, 8);
        assertEquals(kcv, smac.getKeyKcvStr());
    }

    @Test
    public void symmetricKeyEncryptsAndDecrypts() throws Exception {
        SymmetricKeyOperationHandler symmetric = SymmetricKeyOperationHandler.getInstance(pinPad);
        symmetric.saveKey(SESSION);
        byte[] data = "4111111111111111".getBytes();
        byte[] cipher = symmetric.encrypt(data);
        // The input is 16 bytes, two 3DES blocks; a result that differs from it shows the data was
        // enciphered.
        assertFalse(Arrays.equals(data, cipher));
        assertArrayEquals(data, symmetric.decrypt(cipher));
    }

    static byte[] tdes(int mode, byte[] key, byte[] data) throws Exception {
        // copyOf pads the 16-byte key with zeros to 24 bytes, then its first 8 bytes overwrite the
        // last 8, giving K1 K2 K1.
        byte[] key24 = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, key24, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key24, "DESede"));
        return cipher.doFinal(data);
    }
}
