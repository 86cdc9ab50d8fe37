package codec;

/**
 * Hex text to bytes and back. Bytes are written as uppercase hex, two digits each; either case is
 * read.
 */
public final class HexConverter {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexConverter() {
    }

    public static String toHex(byte[] data) {
        return encode(data);
    }

    public static String toHexString(byte[] data) {
        return encode(data);
    }

    public static String bytesToHex(byte[] data) {
        return encode(data);
    }

    public static byte[] hexToBytes(String hex) {
        return decode(hex);
    }

    public static byte[] hexStringToByteArray(String hex) {
        return decode(hex);
    }

    // null gives ""
    private static String encode(byte[] data) {
        if (data == null) {
            return "";
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xFF;
            out[i * 2] = DIGITS[b >>> 4];
            out[i * 2 + 1] = DIGITS[b & 0x0F];
        }
        return new String(out);
    }

    // Odd length or a non-hex digit throws IllegalArgumentException
    private static byte[] decode(String hex) {
        if (hex == null) {
            throw new IllegalArgumentException("Hex string is null");
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex string has odd length: " + hex.length());
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = digit(hex.charAt(i * 2));
            int low = digit(hex.charAt(i * 2 + 1));
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex digit at index " + (i * 2));
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    // ASCII hex digits only; -1 for anything else
    private static int digit(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        return -1;
    }
}
