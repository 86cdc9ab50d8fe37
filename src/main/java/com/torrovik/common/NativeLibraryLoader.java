package com.torrovik.common;

import java.security.SecureRandom;

/** The soft-POS's native library, and the random salt it gives the host. */
public class NativeLibraryLoader {
    private static final int RANDOM_LENGTH = 16;

    /** Throws UnsatisfiedLinkError when the library is missing. */
    public void load() {
        System.loadLibrary("native3");
    }

    public byte[] generateRandom() {
        byte[] random = new byte[RANDOM_LENGTH];
        new SecureRandom().nextBytes(random);
        return random;
    }
}
