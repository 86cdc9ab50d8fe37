package com.dorvovan.libpboc;

/**
 * Stand-in for the EMV kernel of the device SDK (EmvL2, native, not available here). It keeps the
 * offline PIN cipher handed over by the external pinpad; no kernel runs.
 */
public class EmvL2 {

    private static final EmvL2 INSTANCE = new EmvL2();

    private byte[] offlineKey;
    private byte[] offlineCipher;

    public static EmvL2 getInstance() {
        return INSTANCE;
    }

    public synchronized void setEmvOfflineCipher(byte[] key, byte[] cipher) {
        offlineKey = key;
        offlineCipher = cipher;
    }
}
