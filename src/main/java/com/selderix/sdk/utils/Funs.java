package com.selderix.sdk.utils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import codec.HexConverter;

/** TLV, BCD and amount helpers of the i9100 EMV API. */
public class Funs {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * The hex value of the first record with the tag in a hex BER-TLV list (constructed records are
     * searched too); null when the tag is absent or the list is malformed.
     */
    public static String TLV_Find(String tag, String tlvList) {
        if (tag == null || tlvList == null) {
            return null;
        }
        try {
            return find(HexConverter.hexToBytes(tlvList), 0, tlvList.length() / 2, tag.toUpperCase());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String find(byte[] data, int start, int end, String tag) {
        int pos = start;
        while (pos < end) {
            int tagStart = pos;
            boolean constructed = (data[pos] & 0x20) != 0;
            if ((data[pos++] & 0x1F) == 0x1F) {
                while ((data[pos++] & 0x80) != 0) {
                    // multi-byte tag
                }
            }
            String current = HexConverter.toHex(copy(data, tagStart, pos));
            int len = data[pos++] & 0xFF;
            if (len == 0x81) {
                len = data[pos++] & 0xFF;
            } else if (len == 0x82) {
                len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
                pos += 2;
            }
            if (pos + len > end) {
                return null;
            }
            if (current.equals(tag)) {
                return HexConverter.toHex(copy(data, pos, pos + len));
            }
            if (constructed) {
                String inner = find(data, pos, pos + len, tag);
                if (inner != null) {
                    return inner;
                }
            }
            pos += len;
        }
        return null;
    }

    private static byte[] copy(byte[] data, int from, int to) {
        byte[] out = new byte[to - from];
        System.arraycopy(data, from, out, 0, out.length);
        return out;
    }

    /** Writes len hex digits (ASCII) of the BCD bytes into asc: 0x12 0x3F gives "123F". */
    public static void BcdToAsc(byte[] asc, byte[] bcd, int len) {
        for (int i = 0; i < len && i / 2 < bcd.length; i++) {
            int nibble = (i % 2 == 0) ? (bcd[i / 2] >> 4) & 0x0F : bcd[i / 2] & 0x0F;
            asc[i] = (byte) HEX_DIGITS[nibble];
        }
    }

    /** An amount in minor units: "10.5" and "10.50" give 1050, "1,000" gives 1000. */
    public static long StrAmtToLong(String amount) {
        String text = amount.replace(",", "").trim();
        if (text.isEmpty()) {
            return 0;
        }
        if (text.contains(".")) {
            return new BigDecimal(text).movePointRight(2).longValue();
        }
        return Long.parseLong(text);
    }

    /** The text whose ASCII bytes the hex gives: "3030" gives "00"; null gives null. */
    public static String convertHexToString(String hex) {
        if (hex == null) {
            return null;
        }
        return new String(HexConverter.hexToBytes(hex), StandardCharsets.US_ASCII);
    }
}
