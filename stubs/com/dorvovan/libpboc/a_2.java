/*
 * Stand-in for the byte helpers of the device SDK's EMV kernel library (com.dorvovan.libpboc), not
 * available here: the members the PBOC manager calls.
 */
package com.dorvovan.libpboc;

import codec.HexConverter;

public class a_2 {

    /** Hex text to bytes. */
    public static byte[] e(String hex) {
        return HexConverter.hexToBytes(hex);
    }

    /** Bytes to hex text. */
    public static String j(byte[] data) {
        return HexConverter.bytesToHex(data);
    }

    /** A two-byte big-endian length. */
    public static int a(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }
}
