/*
 * Stand-in for the P30 pinpad's host library (com.ex.trans.api), which is not available: the
 * pinpad's key store, kept here as slots by key type and index, each key in the clear. A key of 8
 * bytes ciphers in DES, of 16 or 24 bytes in 3DES, ECB on whole blocks. The calls need the link
 * to the pinpad (ExComm) and return 0 on success, a negative code otherwise.
 */
package com.ex.trans.api;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PinpadApi {
    private static final int ERR_NO_LINK = -1;
    private static final int ERR_NO_KEY = -2;
    private static final int ERR_DATA = -3;
    /** The mode bit of a decryption; the other modes encrypt. */
    private static final int MODE_DECRYPT = 0x80;

    private static final Map<String, byte[]> slots = new HashMap<>();

    private static int store(int type, int index, byte[] key) {
        if (ExComm.getRs232Oper() == null) {
            return ERR_NO_LINK;
        }
        if (key == null || (key.length != 8 && key.length != 16 && key.length != 24)) {
            return ERR_DATA;
        }
        synchronized (slots) {
            slots.put(type + "/" + index, key.clone());
        }
        System.out.println("[p30] key type " + type + " index " + index + " loaded");
        return 0;
    }

    /** A master key. */
    public static int PPWriteMKey_Api(int type, int index, byte[] key) {
        return store(type, index, key);
    }

    /** A work key. */
    public static int PPWriteWKey_Api(int type, int index, int usage, byte[] key) {
        return store(type, index, key);
    }

    /** A key with its count of keys, usage and the pinpad's serial mark. */
    public static int PPWriteKey_Api(int index, int type, byte[] key, int count, int usage, byte[] sn) {
        return store(type, index, key);
    }

    /** Ciphers length bytes of data with the key of the type and index into out. */
    public static int PPDes_Api(int type, int mode, int index, byte[] data, int length, byte[] out) {
        if (ExComm.getRs232Oper() == null) {
            return ERR_NO_LINK;
        }
        byte[] key;
        synchronized (slots) {
            key = slots.get(type + "/" + index);
        }
        if (key == null) {
            return ERR_NO_KEY;
        }
        if (length % 8 != 0 || out.length < length) {
            return ERR_DATA;
        }
        try {
            byte[] k = key;
            if (key.length == 16) {
                k = new byte[24];
                System.arraycopy(key, 0, k, 0, 16);
                System.arraycopy(key, 0, k, 16, 8);
            }
            String alg = k.length == 8 ? "DES" : "DESede";
            Cipher cipher = Cipher.getInstance(alg + "/ECB/NoPadding");
            cipher.init((mode & MODE_DECRYPT) != 0 ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE, new SecretKeySpec(k, alg));
            System.arraycopy(cipher.doFinal(data, 0, length), 0, out, 0, length);
            return 0;
        } catch (Exception e) {
            return ERR_DATA;
        }
    }
}
