/*
 * Stand-in for the elink partner SDK's listener (com.elink.sdk.callback.LoadWorkKeyListener),
 * which is not available: BluetoothPos reports to it.
 */
package com.elink.sdk.callback;

public interface LoadWorkKeyListener {
    void onLoadWorkKeySucc();

    void onError(int code, String message);
}
