package com.torrovik.asap.utils;

/**
 * Dotted version numbers such as "0.2.5". Missing parts count as 0, so "0.2" equals "0.2.0".
 */
public class VersionUtils {

    /**
     * Keeps the part before a ':' (a "protocol:client" pair gives its protocol part), trimmed and
     * without a leading 'v'. Example: "v0.2.6:2.1" gives "0.2.6".
     */
    public static String normalizeVersion(String version) {
        if (version == null) {
            return "";
        }
        String v = version.trim();
        int colon = v.indexOf(':');
        if (colon >= 0) {
            v = v.substring(0, colon).trim();
        }
        if (v.startsWith("v") || v.startsWith("V")) {
            v = v.substring(1);
        }
        return v;
    }

    /**
     * Negative, zero or positive as first is lower than, equal to or higher than second. A part
     * that is not a number counts as 0.
     */
    public static int compareVersions(String first, String second) {
        String[] a = first == null ? new String[0] : first.split("\\.");
        String[] b = second == null ? new String[0] : second.split("\\.");
        int length = Math.max(a.length, b.length);
        for (int i = 0; i < length; i++) {
            int x = i < a.length ? parsePart(a[i]) : 0;
            int y = i < b.length ? parsePart(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parsePart(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
