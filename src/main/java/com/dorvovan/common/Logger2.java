package com.dorvovan.common;

import codec.HexConverter;
import com.torrovik.utils.logger.Logger;

/**
 * Static logger of the device SDK. Messages use "{}" placeholders, filled in order from the
 * arguments; an array passed as the only argument supplies the values itself.
 */
public class Logger2 {

    private static final String TAG = "oaf";

    public static void verbose(String format, Object... args) {
        Logger.instance().v(TAG, format(format, args));
    }

    public static void debug(String format, Object... args) {
        Logger.instance().d(TAG, format(format, args));
    }

    public static void info(String format, Object... args) {
        Logger.instance().i(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Logger.instance().w(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Logger.instance().e(TAG, format(format, args));
    }

    static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        int argIdx = 0;
        int from = 0;
        int at;
        while ((at = format.indexOf("{}", from)) >= 0) {
            sb.append(format, from, at);
            if (args != null && argIdx < args.length) {
                Object arg = args[argIdx++];
                sb.append(arg instanceof byte[] ? HexConverter.toHex((byte[]) arg) : String.valueOf(arg));
            } else {
                sb.append("{}");
            }
            from = at + 2;
        }
        sb.append(format.substring(from));
        return sb.toString();
    }
}
