/*
 * Stand-in for the elink partner SDK's listener (com.elink.sdk.callback.InputPinListener), which
 * is not available: BluetoothPos reports to it.
 */
package com.elink.sdk.callback;

public interface InputPinListener {
    void onInputPinSucc(byte[] pinBlock);

    void onError(int code, String message);
}
