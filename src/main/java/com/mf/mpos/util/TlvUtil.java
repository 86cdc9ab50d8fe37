package com.mf.mpos.util;

import java.util.Map;

/**
 * Text TLV helpers.
 */
public class TlvUtil {

    /**
     * Hex TLV text of the map: each entry is its tag, the value's byte count as two hex digits,
     * then the value ("01" -> "3132" gives "01023132").
     */
    public static String build(Map<String, String> tlvs) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : tlvs.entrySet()) {
            sb.append(e.getKey())
                    .append(String.format("%02X", e.getValue().length() / 2))
                    .append(e.getValue());
        }
        return sb.toString();
    }

    /**
     * tag, the value's length in lenDigits decimal digits, then the value; a null or empty value
     * gives the bare tag.
     */
    public static String tlvField(String tag, String value, int lenDigits) {
        if (value == null || value.length() == 0) {
            return tag;
        }
        return tag + HexUtil.padNumber(value.length(), "0", lenDigits, 0) + value;
    }

    public static String padString(String s, String pad, int len, int mode) {
        return HexUtil.padString(s, pad, len, mode);
    }
}
