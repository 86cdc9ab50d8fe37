/*
 * Turns a Base64 string into a Bitmap and returns null in four cases: the input is null, Base64
 * decoding throws (the stack trace is logged), decoding yields no bytes, or BitmapFactory cannot
 * read the bytes as an image.
 */
package com.torrovik.cardterminal.hal.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.torrovik.utils.logger.Logger;

public class BitmapUtils {
    private static final String TAG = BitmapUtils.class.getName();

    public BitmapUtils() {
    }

    public static Bitmap initFromBase64(String base64EncodedImageString) {
        if (base64EncodedImageString == null) {
            return null;
        }
        byte[] rawBmpData = null;
        try {
            rawBmpData = Base64.decode(base64EncodedImageString, Base64.DEFAULT);
        } catch (Exception ex) {
            Logger.instance().e(TAG, Log.getStackTraceString(ex));
        }

        // An empty string decodes to zero bytes, so it returns null here without reaching
        // BitmapFactory.
        if (rawBmpData == null || rawBmpData.length == 0) {
            return null;
        }

        return BitmapFactory.decodeByteArray(rawBmpData, 0, rawBmpData.length);
    }
}
