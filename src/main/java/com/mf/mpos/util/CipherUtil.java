package com.mf.mpos.util;

/**
 * The same 3DES-ECB as CryptoUtil, (key, data).
 */
public class CipherUtil {

    public static byte[] encrypt(byte[] key, byte[] data) {
        return CryptoUtil.encrypt(key, data);
    }

    public static byte[] decrypt(byte[] key, byte[] data) {
        return CryptoUtil.decrypt(key, data);
    }
}
