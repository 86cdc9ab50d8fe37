/*
 * Stand-in for the elink partner SDK's listener (com.elink.sdk.callback.CalcMacListener), which is
 * not available: BluetoothPos reports to it.
 */
package com.elink.sdk.callback;

public interface CalcMacListener {
    void onCalcMacSucc(byte[] mac);

    void onError(int code, String message);
}
