package com.dorvafen.message;

public class BcdUtil {

    /**
     * Two decimal digits into one byte: 34 gives 0x34.
     */
    public static byte toBcd(int value) {
        return (byte) (((value / 10 % 10) << 4) | (value % 10));
    }
}
