package com.torrovik.cardterminal.hal.i9100.cryptodevice;

import com.selderix.sdk.pinpad.PinPadProviderImpl;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

import java.util.Arrays;

/** Check values: the first 3 bytes of a key's encryption of a zero block. */
public class EncryptionUtils {

    private static final int DES_BLOCK = 8;
    private static final int KCV_LENGTH = 3;
    /** PinPadProviderImpl's key type flags: the master key first, then the work keys. */
    private static final int[] KEY_TYPES = {0, 1, 2, 3};

    /** The check value of the key at the index: the master key there, else the work key there. */
    public static byte[] calcKCV(PinPadProviderImpl pinPad, int keyIndex) throws CryptoDeviceException {
        for (int keyType : KEY_TYPES) {
            byte[] out = new byte[DES_BLOCK];
            if (pinPad.calculateDes(0, 1, keyType, keyIndex, new byte[DES_BLOCK], out) == 0) {
                return Arrays.copyOf(out, KCV_LENGTH);
            }
        }
        throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_ENCRYPT_DATA);
    }
}
