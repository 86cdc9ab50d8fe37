package com.sdk.common.processing.exceptions;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.SdkException;

/**
 * The host answered with no usable commands.
 */
public class OnlineProcessingException extends SdkException {

    public OnlineProcessingException(ErrorCode errorCode) {
        super(errorCode);
    }
}
