package com.sdk.common.processing.exceptions;

import com.torrovik.common.ErrorCode;

/**
 * A flow sent by the host could not be saved or merged.
 */
public class FlowProcessingException extends OfflineProcessingException {

    public FlowProcessingException(ErrorCode errorCode) {
        super(errorCode, null);
    }
}
