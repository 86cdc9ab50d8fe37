package com.sdk.common.processing.exceptions;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.SdkException;

/**
 * A failure in the offline context; the message processor goes back online on it.
 */
public class OfflineContextException extends SdkException {

    public OfflineContextException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
