package com.sdk.common.processing.exceptions;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.SdkException;

/**
 * A command could not be processed.
 */
public class ProcessingException extends SdkException {

    public ProcessingException(ErrorCode errorCode) {
        super(errorCode);
    }
}
