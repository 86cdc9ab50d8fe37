package com.torrovik.cardterminal.hal;

import android.content.Context;

import com.sdk.common.AppConstants;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.ApduLogEntry;
import com.torrovik.common.logger.ILogEvent;

/** A card APDU for the log, written only while the terminal's log setting allows it. */
public class APDULogEvent implements ILogEvent {
    private final String message;
    private final boolean enabled;

    private APDULogEvent(String message, boolean enabled) {
        this.message = message;
        this.enabled = enabled;
    }

    public static ILogEvent req(APDUCommand command, Context context) {
        return create(command, true, context);
    }

    public static ILogEvent rsp(APDUCommand command, Context context) {
        return create(command, false, context);
    }

    // The text is built only when logging is enabled.
    private static ILogEvent create(APDUCommand command, boolean request, Context context) {
        if (isLoggingEnabled(context)) {
            return new APDULogEvent(new ApduLogEntry(request).format(command), true);
        }
        return new APDULogEvent("", false);
    }

    /** A missing or empty setting means enabled, as for the HTTP log. */
    private static boolean isLoggingEnabled(Context context) {
        String value = AbstractTerminal.getInstance().getPreferences().getData(context, AppConstants.logEnableKey);
        if (value != null && !value.isEmpty()) {
            return Boolean.parseBoolean(value);
        }
        return true;
    }

    @Override
    public String tag() {
        return "APDU";
    }

    @Override
    public String msg() {
        return message;
    }

    @Override
    public boolean enable() {
        return enabled;
    }
}
