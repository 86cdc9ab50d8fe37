/*
 * Stand-in for the elink partner SDK's listener (com.elink.sdk.callback.LoadMainKeyListener),
 * which is not available: BluetoothPos reports to it.
 */
package com.elink.sdk.callback;

public interface LoadMainKeyListener {
    void onLoadMasterKeySucc();

    void onError(int code, String message);
}
