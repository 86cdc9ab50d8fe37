package com.sdk.common.services.aria;

/**
 * The outcome of one exchange through the native bridge: the HTTP status, the transfer code
 * (0 when the transfer went through) and the reply text.
 */
public class RemoteResult {
    public final int httpCode;
    public final int curlCode;
    public final String body;

    public RemoteResult(int httpCode, int curlCode, String body) {
        this.httpCode = httpCode;
        this.curlCode = curlCode;
        this.body = body;
    }
}
