package com.dorvovan.common;

import codec.HexConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * BER-TLV records as the EMV kernel takes them: a hex tag, a length (one byte up to 127, else
 * 0x81 or 0x82 and the length bytes) and the value.
 */
public class TlvUtil {

    /** One TLV record of the hex tag and the value. */
    public static byte[] buildTlv(String tag, byte[] value) {
        byte[] tagBytes = HexConverter.hexToBytes(tag);
        byte[] data = value == null ? new byte[0] : value;
        byte[] len;
        if (data.length < 0x80) {
            len = new byte[]{(byte) data.length};
        } else if (data.length <= 0xFF) {
            len = new byte[]{(byte) 0x81, (byte) data.length};
        } else {
            len = new byte[]{(byte) 0x82, (byte) (data.length >> 8), (byte) data.length};
        }
        return new ByteArrayBuilder(tagBytes.length + len.length + data.length)
                .append(tagBytes).append(len).append(data).toByteArray();
    }

    public static void append(ByteArrayBuilder builder, String tag, byte[] value) {
        builder.append(buildTlv(tag, value));
    }

    /**
     * The hex values of every record with the tag in the hex TLV list, searching inside
     * constructed records as well; an empty list when there is none or the list is malformed.
     */
    public static List<String> findTlvValues(String tlvHex, String tag) {
        List<String> values = new ArrayList<>();
        try {
            find(HexConverter.hexToBytes(tlvHex), 0, tlvHex.length() / 2, tag.toUpperCase(), values);
        } catch (RuntimeException e) {
            Logger2.debug("tlv parse error: {}", e.getMessage());
        }
        return values;
    }

    private static void find(byte[] data, int start, int end, String tag, List<String> values) {
        int pos = start;
        while (pos < end) {
            int tagStart = pos;
            boolean constructed = (data[pos] & 0x20) != 0;
            if ((data[pos++] & 0x1F) == 0x1F) {
                while ((data[pos++] & 0x80) != 0) {
                    // multi-byte tag
                }
            }
            String current = HexConverter.toHex(Arrays.copyOfRange(data, tagStart, pos));
            int len = data[pos++] & 0xFF;
            if (len == 0x81) {
                len = data[pos++] & 0xFF;
            } else if (len == 0x82) {
                len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
                pos += 2;
            }
            if (pos + len > end) {
                throw new IllegalArgumentException("length beyond data");
            }
            if (current.equals(tag)) {
                values.add(HexConverter.toHex(Arrays.copyOfRange(data, pos, pos + len)));
            } else if (constructed) {
                find(data, pos, pos + len, tag, values);
            }
            pos += len;
        }
    }
}
