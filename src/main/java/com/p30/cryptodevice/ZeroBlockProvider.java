/*
 * Hands out a new 8-byte all-zero array on each call, so callers can't alter a shared block.
 */
package com.p30.cryptodevice;

public class ZeroBlockProvider {
    static synchronized byte[] getZeroBlock() {
        return new byte[]{
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00,
                0x00
        };
    }
}
