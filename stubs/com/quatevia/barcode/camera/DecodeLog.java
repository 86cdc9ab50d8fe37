/*
 * Stand-in for a part of the barcode decoder library (com.quatevia.barcode) that is not in the
 * project: the members KeySlot calls.
 */
package com.quatevia.barcode.camera;

import android.util.Log;

/** The decoder's log. */
public class DecodeLog {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
