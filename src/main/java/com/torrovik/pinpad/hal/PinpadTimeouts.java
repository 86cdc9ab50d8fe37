/*
 * Holds one private timeout of 5000 milliseconds, five seconds.
 */
package com.torrovik.pinpad.hal;

public final class PinpadTimeouts {
    private static final int TIMEOUT_MS = 5 * 1000;
}
