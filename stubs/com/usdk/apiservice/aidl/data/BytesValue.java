/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.aidl.data;

/** A byte array a call fills in. */
public class BytesValue {
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
