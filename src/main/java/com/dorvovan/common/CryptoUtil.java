package com.dorvovan.common;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Plain DES and 3DES in ECB mode, no padding. */
public class CryptoUtil {

    /** Decrypts whole 8-byte blocks with an 8-, 16- or 24-byte key; null on any error. */
    public static byte[] desDecrypt(byte[] key, byte[] data) {
        try {
            byte[] fullKey;
            String alg;
            if (key.length == 8) {
                fullKey = key;
                alg = "DES";
            } else {
                fullKey = new byte[24];
                System.arraycopy(key, 0, fullKey, 0, 16);
                System.arraycopy(key, key.length == 16 ? 0 : 16, fullKey, 16, 8);
                alg = "DESede";
            }
            Cipher cipher = Cipher.getInstance(alg + "/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fullKey, alg));
            return cipher.doFinal(data);
        } catch (Exception e) {
            Logger2.error("desDecrypt: {}", e.getMessage());
            return null;
        }
    }
}
