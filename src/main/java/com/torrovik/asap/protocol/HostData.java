package com.torrovik.asap.protocol;

import android.util.Base64;

/**
 * One HTTP exchange with the host, relayed through the ASAP client: the request (address, method,
 * header, body) or, with error set, its answer. error 0 means the host answered.
 */
public class HostData {
    private final String address;
    private final String method;
    private final String header;
    private final byte[] data;
    private final int error;

    public HostData(String address, String method, String header, byte[] data) {
        this(address, method, header, data, 0);
    }

    public HostData(String address, String method, String header, byte[] data, int error) {
        this.address = address;
        this.method = method;
        this.header = header;
        this.data = data;
        this.error = error;
    }

    public String getAddress() {
        return address;
    }

    public String getMethod() {
        return method;
    }

    public String getHeader() {
        return header;
    }

    public byte[] getData() {
        return data;
    }

    public int getError() {
        return error;
    }

    /** The body as Base64 (no line breaks), or null without a body. */
    public String getDataAsBase64() {
        return data != null ? Base64.encodeToString(data, Base64.NO_WRAP) : null;
    }

    @Override
    public String toString() {
        return "HostData(" + method + " " + address + ", header=" + header + ", data=" + (data != null ? data.length : 0) + " bytes, error=" + error + ")";
    }
}
