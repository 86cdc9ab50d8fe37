/*
 * Builds formatted log text for one HTTP request or response. Each entry holds a timestamp, the
 * host/path address and the body; responses also carry the HTTP and curl codes. A request block
 * opens with the bgn rule and a response block closes with the end rule, so a matching pair reads
 * as one block. When logging is disabled, both factories return an event with empty text and
 * enabled set to false.
 */
package com.sdk.common.services.aria;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.logger.ILogEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

/** This class is the event for the http logging */
public class HttpLogEvent implements ILogEvent {
    static final String INDENT = "                    ";
    String message;
    boolean enabled;
    public static ILogEvent forRequest(String host, String path, String request, Context context) {
        if (isLoggingEnabled(context)) {
            StringBuilder sB = new StringBuilder();
            sB.append(format(INDENT + "\n"));
            sB.append(format("=== bgn ===============================================\n"));
            // A new SimpleDateFormat is made on each call, and it uses the device's default time
            // zone and locale.
            sB.append(format("%1$s REQUEST: ----> START \n", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())));
            sB.append(format(INDENT + "Address: %1$s \n", host+"/"+path));
            // The body is passed as an argument rather than as the format string, so any % signs
            // in it print as they are.
            sB.append(format(INDENT + "%1$s \n", request));
            sB.append(format(INDENT + "REQUEST: ----> END\n"));
            sB.append(format("-------------------------------------------------------\n"));
            return new HttpLogEvent(sB.toString(), true);
        }
        return new HttpLogEvent("", false);
    }

    public static ILogEvent forResponse(String host, String path, RemoteResult result, Context context) {
        if (isLoggingEnabled(context)) {
            StringBuilder sB = new StringBuilder();
            sB.append(format("%1$s RESPONSE: <---- START \n", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date())));
            sB.append(format(INDENT + "Address: %1$s \n", host+"/"+path));
            sB.append(format(INDENT + "%1$s \n", result.body));
            // %d needs httpCode and curlCode to be integer types; any other type makes
            // String.format throw IllegalFormatConversionException.
            sB.append(format(INDENT + "http code: %1$d; curl code: %2$d;\n", result.httpCode, result.curlCode));
            sB.append(format(INDENT + "RESPONSE: <---- END\n"));
            sB.append(format("=== end ===============================================\n"));
            return new HttpLogEvent(sB.toString(), true);
        }
        return new HttpLogEvent("", false);
    }

    private HttpLogEvent(String msg, boolean enable) {
        this.message = msg;
        this.enabled = enable;
    }

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

    @Override
    public String tag() {
        return "HTTP";
    }

    @Override
    public String msg() {
        return message;
    }

    @Override
    public boolean enable() {
        return enabled;
    }

    /**
     * Logging is on by default: a missing or empty setting returns true, and any value other than
     * "true" (in any letter case) turns it off.
     */
    private static boolean isLoggingEnabled(Context context) {
        String value = AbstractTerminal.getInstance().getPreferences().getData(context, "SETTING_LOG_ENABLE");
        if(value != null && !value.isEmpty()) {
            return Boolean.parseBoolean(value);
        }
        return true;
    }
}
