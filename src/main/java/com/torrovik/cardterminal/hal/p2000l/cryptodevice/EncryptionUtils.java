package com.torrovik.cardterminal.hal.p2000l.cryptodevice;

import com.basewin.services.PinpadBinder;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;

import codec.HexConverter;

/** Check values of the pin pad's protect keys. */
public class EncryptionUtils {

    private static final int DES_BLOCK = 8;
    private static final int KCV_LENGTH = 3;

    /**
     * The check value of the protect key in the area: the first 3 bytes of its encryption of the
     * given number of zero blocks.
     */
    public static byte[] calcKCV(PinpadBinder pinPad, int area, int blocks) throws CryptoDeviceException {
        String encrypted;
        try {
            encrypted = pinPad.encryptData(area, HexConverter.bytesToHex(new byte[blocks * DES_BLOCK]));
        } catch (Exception e) {
            encrypted = null;
        }
        if (encrypted == null || encrypted.length() < 2 * KCV_LENGTH) {
            throw new CryptoDeviceException(CryptoDeviceErrors.CANNOT_ENCRYPT_DATA);
        }
        byte[] kcv = new byte[KCV_LENGTH];
        System.arraycopy(HexConverter.hexToBytes(encrypted), 0, kcv, 0, KCV_LENGTH);
        return kcv;
    }
}
