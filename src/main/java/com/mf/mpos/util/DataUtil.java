package com.mf.mpos.util;

/**
 * Text and padding helpers of the encrypted pinpad commands.
 */
public class DataUtil {

    /**
     * Hex text to the ASCII text it encodes, up to the first 00 byte (the zero padding of a
     * decrypted block): "41420000" gives "AB".
     */
    public static String hexToAscii(String hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            int c = Integer.parseInt(hex.substring(i, i + 2), 16);
            if (c == 0) {
                break;
            }
            sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * The bytes as hex text: the 16-byte SN key {0x31, 0x32, ...} gives "3132...".
     */
    public static String hexToAscii(byte[] b) {
        return HexUtil.bytesToHex(b);
    }

    public static String stringToHex(String s) {
        return HexUtil.bytesToHex(s.getBytes());
    }

    public static byte[] padBlock(byte[] b, int block) {
        return PadUtil.pad(b, block);
    }
}
