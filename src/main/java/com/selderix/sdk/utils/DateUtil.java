/*
 * Formats a Date as yyyy-MM-dd HH:mm:ss in the default time zone, building a new formatter on each
 * call.
 */
package com.selderix.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /** For example "2024-05-31 13:45:07". */
    public static String getDateTime(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }
}
