package com.sdk.common.logics.common.staterouter;

import com.torrovik.common.BaseException;
import com.torrovik.common.ErrorCode;

/**
 * A state router failure; reported as ERROR_PROCESSING with the error's name as the message.
 */
public class StateRouterException extends BaseException {

    public StateRouterException(StateRouterErrors error) {
        super(ErrorCode.Code.ERROR_PROCESSING, error.name());
    }
}
