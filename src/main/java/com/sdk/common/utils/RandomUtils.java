/*
 * Returns new random byte arrays from one shared SecureRandom; a count of 0 gives an empty array,
 * and a negative count throws.
 */
package com.sdk.common.utils;

import java.security.SecureRandom;

public class RandomUtils {
    private static final SecureRandom random = new SecureRandom();

    private RandomUtils() {
    }

    public static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }
}
