package com.torrovik.common;

/** A failure inside the SDK's processing. */
public class SdkException extends BaseException {

    public SdkException(ErrorCode errorCode) {
        super(errorCode);
    }

    public SdkException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
