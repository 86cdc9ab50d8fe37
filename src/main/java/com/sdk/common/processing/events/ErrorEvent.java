package com.sdk.common.processing.events;

import com.torrovik.common.BaseException;

/**
 * Posted when processing the host exchange failed.
 */
public class ErrorEvent {
    private final BaseException exception;

    public ErrorEvent(BaseException exception) {
        this.exception = exception;
    }
}
