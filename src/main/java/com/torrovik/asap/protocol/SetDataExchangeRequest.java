/*
 * Carries HTTP data as Base64 text under field 3004 and an HTTP error code under 3005.
 */
package com.torrovik.asap.protocol;

import android.util.Base64;

public class SetDataExchangeRequest {

    @ASAPField(fieldCode = 3004, format = Format.B64)
    private String httpData;

    @ASAPField(fieldCode = 3005, format = Format.INT)
    private int httpError;


    public SetDataExchangeRequest() {
    }

    public SetDataExchangeRequest(String httpData, int httpError) {
        this.httpData = httpData;
        this.httpError = httpError;
    }

    public String getHttpData() {
        return httpData;
    }

    public int getHttpError() {
        return httpError;
    }

    public byte[] getHttpDataBytes() {
        // Decodes the Base64 text to raw bytes. Null or empty text yields null rather than an
        // empty array.
        return httpData != null && !httpData.isEmpty() ? Base64.decode(httpData, Base64.DEFAULT) : null;
    }
}
