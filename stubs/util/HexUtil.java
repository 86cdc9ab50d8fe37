/*
 * Stand-in for the USB serial driver library's hex helper (not available here).
 */
package util;

public final class HexUtil {

    private HexUtil() {
    }

    public static String toHexString(short value) {
        return String.format("%04X", value & 0xFFFF);
    }
}
