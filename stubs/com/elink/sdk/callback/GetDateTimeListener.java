/*
 * Stand-in for the elink partner SDK's listener (com.elink.sdk.callback.GetDateTimeListener),
 * which is not available: BluetoothPos reports to it.
 */
package com.elink.sdk.callback;

public interface GetDateTimeListener {
    void onGetDateTimeSucc(String dateTime);

    void onError(int code, String message);
}
