/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.aidl.data;

/** A number a call fills in. */
public class IntValue {
    private int data;

    public int getData() {
        return data;
    }

    public void setData(int data) {
        this.data = data;
    }
}
