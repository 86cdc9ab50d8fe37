package com.torrovik.cardterminal.hal.n5.cryptodevice;

/** Check values: the first bytes of a key's encryption of a zero block. */
public class EncryptionUtils {

    private static final int DES_BLOCK = 8;

    /** One zero DES block. */
    public static byte[] getZeroData() {
        return new byte[DES_BLOCK];
    }
}
