package com.sdk.common.utils;

import android.util.Log;

import com.torrovik.utils.logger.Logger;

import io.sentry.Sentry;

/**
 * Reports an exception to the crash reporter (Sentry) and waits up to timeoutMillis for it to be
 * sent. Without an initialised Sentry only the log line remains.
 */
public class ErrorReport {
    private static final String TAG = "ErrorReport";

    private final Throwable throwable;
    private final long timeoutMillis;

    public ErrorReport(Throwable throwable, long timeoutMillis) {
        this.throwable = throwable;
        this.timeoutMillis = timeoutMillis;
    }

    public void send() {
        Logger.instance().e(TAG, Log.getStackTraceString(throwable));
        Sentry.captureException(throwable);
        Sentry.flush(timeoutMillis);
    }
}
