package com.torrovik.common.logger;

import com.torrovik.utils.logger.Logger;

/**
 * Entry point for log events built outside the logger (APDU, HTTP): enabled events go to the
 * app's Logger at DEBUG level, disabled ones are dropped.
 */
public final class NativeLogger {

    private NativeLogger() {
    }

    public static void post(ILogEvent event) {
        if (event == null || !event.enable()) {
            return;
        }
        Logger.instance().d(event.tag(), event.msg());
    }
}
