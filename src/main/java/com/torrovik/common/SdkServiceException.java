package com.torrovik.common;

/** A failure of a remote service call. */
public class SdkServiceException extends SdkException {

    public SdkServiceException(ErrorCode errorCode) {
        super(errorCode);
    }

    public SdkServiceException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
