package com.torrovik.asap.utils;

/**
 * Bytes for a log line: printable ASCII as is, anything else as [hh]. Example: {0x02, 'A'} gives
 * "[02]A".
 */
public class ByteFormatUtils {

    public static String format(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            int c = b & 0xFF;
            if (c >= 0x20 && c < 0x7F) {
                sb.append((char) c);
            } else {
                sb.append(String.format("[%02X]", c));
            }
        }
        return sb.toString();
    }
}
