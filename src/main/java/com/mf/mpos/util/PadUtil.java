package com.mf.mpos.util;

public class PadUtil {

    /**
     * Zero-fills b up to a whole number of blocks; an empty array becomes one zero block, so the
     * cipher always gets input.
     */
    public static byte[] pad(byte[] b, int block) {
        int len = b.length == 0 ? block : (b.length + block - 1) / block * block;
        byte[] out = new byte[len];
        System.arraycopy(b, 0, out, 0, b.length);
        return out;
    }
}
