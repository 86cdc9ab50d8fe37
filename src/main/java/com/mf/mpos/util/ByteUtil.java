package com.mf.mpos.util;

public class ByteUtil {

    public static byte[] pad(byte[] b, int block) {
        return PadUtil.pad(b, block);
    }

    /**
     * Takes the data out of a "01" + 4-digit hex byte count + data reply: "0100023132FF" gives
     * "3132". Returns "" when the text is shorter than its count.
     */
    public static String extractData(String hex) {
        if (hex == null || hex.length() < 6) {
            return "";
        }
        int len = Integer.parseInt(hex.substring(2, 6), 16) * 2;
        if (hex.length() < 6 + len) {
            return "";
        }
        return hex.substring(6, 6 + len);
    }
}
