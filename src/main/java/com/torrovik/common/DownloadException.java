package com.torrovik.common;

/** A file download that failed or could not be started. */
public class DownloadException extends SdkException {

    public DownloadException(ErrorCode errorCode) {
        super(errorCode);
    }

    public DownloadException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
