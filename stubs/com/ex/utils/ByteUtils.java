/* Stand-in for the P30 pinpad's host library (com.ex.utils), which is not available. */
package com.ex.utils;

public class ByteUtils {

    /** Copies the first count bytes of src to the start of dst. */
    public static void memcpy(byte[] dst, byte[] src, int count) {
        System.arraycopy(src, 0, dst, 0, count);
    }
}
