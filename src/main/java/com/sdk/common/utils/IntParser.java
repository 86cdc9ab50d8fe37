/*
 * Parses a decimal int and returns 0 instead of throwing on null, malformed or out-of-range text.
 */
package com.sdk.common.utils;

public class IntParser {
    public static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception ex) {
            return 0;
        }
    }
}
