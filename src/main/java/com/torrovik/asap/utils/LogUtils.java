/*
 * Writes library log lines through the app Logger. trace, debug, info and log check the LOG_ENABLE
 * setting first; warn and error write regardless of it.
 */
package com.torrovik.asap.utils;

import android.content.Context;

import com.torrovik.utils.logger.Logger;

/**
 * Library log. Lines go to the app Logger while LOG_ENABLE (ASAPClient.enableLogging) is on;
 * errors and warnings are always written.
 */
public class LogUtils {
    public static final String LOG_ENABLE = "LOG_ENABLE";

    /**
     * A null context counts as enabled, and so does a missing setting, through the default of
     * true.
     */
    private static boolean isEnabled(Context context) {
        return context == null || PreferenceUtils.getBoolean(context, LOG_ENABLE, true);
    }

    public static void trace(Context context, String tag, String message) {
        if (isEnabled(context)) Logger.instance().v(tag, message);
    }

    public static void debug(Context context, String tag, String message) {
        if (isEnabled(context)) Logger.instance().d(tag, message);
    }

    public static void info(Context context, String tag, String message) {
        if (isEnabled(context)) Logger.instance().i(tag, message);
    }

    /**
     * Same level and check as debug.
     */
    public static void log(Context context, String tag, String message) {
        debug(context, tag, message);
    }

    public static void warn(Context context, String tag, String message) {
        Logger.instance().w(tag, message);
    }

    public static void error(Context context, String tag, String message) {
        Logger.instance().e(tag, message);
    }
}
