package com.sdk.common.processing.exceptions;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.SdkException;

/**
 * Switching between the online and offline contexts failed.
 */
public class ContextSwitchException extends SdkException {

    public ContextSwitchException(ErrorCode errorCode) {
        super(errorCode);
    }
}
