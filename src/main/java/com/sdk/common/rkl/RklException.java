/*
 * Exception carrying an ErrorCode, with or without a message, passed straight to the BaseException
 * constructors.
 */
package com.sdk.common.rkl;

import com.torrovik.common.BaseException;
import com.torrovik.common.ErrorCode;

public class RklException extends BaseException {

    public RklException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }

    public RklException(ErrorCode errorCode) {
        super(errorCode);
    }
}
