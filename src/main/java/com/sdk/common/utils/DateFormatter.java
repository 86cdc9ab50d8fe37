/*
 * Formats epoch-millisecond timestamps in the device's default time zone as a six-digit date
 * (yyMMdd) or a six-digit 24-hour time (HHmmss).
 */
package com.sdk.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
    public static String formatDate(long timeStamp) {
        Date resultDate = new Date(timeStamp);
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMdd",
                Locale.getDefault());
        return simpleDateFormat.format(resultDate);
    }
    public static String formatTime(long timeStamp) {
        Date resultDate = new Date(timeStamp);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmmss",
                Locale.getDefault());
        return simpleDateFormat.format(resultDate);
    }
}
