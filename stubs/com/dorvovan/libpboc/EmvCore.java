package com.dorvovan.libpboc;

/**
 * Stand-in for the EMV kernel of the device SDK (EmvCore, native, not available here). It keeps the
 * offline PIN cipher handed over by the external pinpad; no kernel runs.
 */
public class EmvCore {

    private static final EmvCore INSTANCE = new EmvCore();

    private byte[] offlineKey;
    private byte[] offlineCipher;

    public static EmvCore getInstance() {
        return INSTANCE;
    }

    public synchronized void setEmvOfflineCipher(byte[] key, byte[] cipher) {
        offlineKey = key;
        offlineCipher = cipher;
    }
}
