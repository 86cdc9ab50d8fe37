/*
 * Holds fields 3001 to 3004. They are filled by FieldsDeserializer from a server answer, or copied
 * from a HostData when built locally. The HTTP body travels as Base64 text and is decoded only in
 * getHttpDataBytes.
 */
package com.torrovik.asap.protocol;

import android.util.Base64;

/** Answer to GETDATAEXCHANGE: the host request the client is to perform. */
public class GetDataExchangeResponse {

    @ASAPField(fieldCode = 3001, format = Format.STR)
    private String httpAddress;

    @ASAPField(fieldCode = 3002, format = Format.STR)
    private String httpMethod;

    @ASAPField(fieldCode = 3003, format = Format.STR)
    private String httpHeader;

    /**
     * Holds the body as Base64 text. A null body stays null, so FieldsSerializer leaves field 3004
     * out.
     */
    @ASAPField(fieldCode = 3004, format = Format.B64)
    private String httpData;

    public GetDataExchangeResponse() {
    }

    public GetDataExchangeResponse(HostData hostData) {
        this.httpAddress = hostData.getAddress();
        this.httpMethod = hostData.getMethod();
        this.httpHeader = hostData.getHeader();
        // Encoded without line breaks through HostData.getDataAsBase64.
        this.httpData = hostData.getDataAsBase64();
    }

    public String getHttpAddress() {
        return httpAddress;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getHttpHeader() {
        return httpHeader;
    }

    public byte[] getHttpDataBytes() {
        // Both an absent and an empty field give null, never an empty array.
        return httpData != null && !httpData.isEmpty() ? Base64.decode(httpData, Base64.DEFAULT) : null;
    }
}
