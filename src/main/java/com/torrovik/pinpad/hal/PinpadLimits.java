/*
 * Holds a private retry count of 40 and a 500 ms delay.
 */
package com.torrovik.pinpad.hal;

public final class PinpadLimits {
    private static final int  RETRY_LIMIT = 40;
    private static final long DELAY_MS = 500L;
}
