package com.p30;

/** Hex text of the bytes sent to and received from the pinpad, for its log. */
public class HexDump {

    /** count bytes of data from offset as uppercase hex, e.g. {0x0A, 0x1B} gives "0A1B". */
    public static String toHexString(byte[] data, int offset, int count) {
        StringBuilder sb = new StringBuilder(count * 2);
        for (int i = offset; i < offset + count; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
