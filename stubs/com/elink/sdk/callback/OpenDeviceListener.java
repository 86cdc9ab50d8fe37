/*
 * Stand-in for the elink partner SDK's listener (com.elink.sdk.callback.OpenDeviceListener), which
 * is not available: BluetoothPos reports to it.
 */
package com.elink.sdk.callback;

public interface OpenDeviceListener {
    void openDeviceSucc();

    void onError(int code, String message);
}
