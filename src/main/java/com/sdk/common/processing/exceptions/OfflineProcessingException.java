package com.sdk.common.processing.exceptions;

import com.torrovik.common.ErrorCode;

/**
 * The offline flow could not give the next command. Every reason is reported to the host as
 * ERROR_PROCESSING, with the reason's name as the message.
 */
public class OfflineProcessingException extends OfflineContextException {

    public enum Reason {
        UNHANDLED_EXCEPTION,
        ERROR_COMMAND_IS_NULL,
        UNDEFINE_CONTEXT_TYPE
    }

    public OfflineProcessingException(Reason reason) {
        this(ErrorCode.Code.ERROR_PROCESSING, reason.name());
    }

    protected OfflineProcessingException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
