/*
 * True only for null or zero-length text; a string of spaces counts as non-empty.
 */
package com.torrovik.asap.utils;

public class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
