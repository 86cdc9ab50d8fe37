package com.mf.mpos.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES-ECB without padding over whole 8-byte blocks. A 16-byte key is used as K1 K2 K1, an 8-byte
 * key as single DES; data short of a whole block is zero-filled. Returns null when the key or data
 * cannot be used.
 */
public class CryptoUtil {

    public static byte[] encrypt(byte[] key, byte[] data) {
        return run(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] decrypt(byte[] key, byte[] data) {
        return run(Cipher.DECRYPT_MODE, key, data);
    }

    public static byte[] encryptBytes(byte[] key, byte[] data) {
        return run(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] decryptBytes(byte[] key, byte[] data) {
        return run(Cipher.DECRYPT_MODE, key, data);
    }

    private static byte[] run(int mode, byte[] key, byte[] data) {
        if (key == null || data == null) {
            return null;
        }
        if (data.length == 0) {
            return new byte[0];
        }
        try {
            byte[] k = new byte[24];
            for (int i = 0; i < 24; i++) {
                k[i] = key[i % 16 % key.length];
            }
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(k, "DESede"));
            return cipher.doFinal(PadUtil.pad(data, 8));
        } catch (Exception e) {
            return null;
        }
    }
}
