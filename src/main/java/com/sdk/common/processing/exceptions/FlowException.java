package com.sdk.common.processing.exceptions;

import com.torrovik.common.ErrorCode;

/**
 * The stored offline flow could not be read. Reported as ERROR_PROCESSING with the reason's name
 * as the message.
 */
public class FlowException extends OfflineProcessingException {

    public enum Reason {
        ERROR_PARSE_FLOW,
        ERROR_HAS_NOT_FLOW_IN_DB
    }

    public FlowException(Reason reason) {
        super(ErrorCode.Code.ERROR_PROCESSING, reason.name());
    }
}
