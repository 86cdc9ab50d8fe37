package com.dorvovan.libpboc;

/**
 * Stand-in for the EMV kernel of the device SDK (EmvL2, native, not available here). It keeps the
 * offline PIN cipher handed over by the external pinpad; no kernel runs. a_2 is the kernel's
 * interface that the PBOC manager is handed.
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

    /** A PBOC kernel: passes a command APDU to the card, and gives the card data it read. */
    public interface a_2 {
        /** The card's answer to the command APDU (data, SW1 SW2), or null. */
        byte[] d(byte[] command);

        /** The card data: a two-byte length and TLV data, then a two-byte length and the card index. */
        byte[] a();
    }
}
