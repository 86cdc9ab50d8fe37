/*
 * Stand-in for the elink partner SDK's listener (com.elink.sdk.callback.GetDeviceInfoListener),
 * which is not available: BluetoothPos reports to it.
 */
package com.elink.sdk.callback;

import com.elink.sdk.entity.YLDeviceInfo;

public interface GetDeviceInfoListener {
    void onGetDeviceInfoSucc(YLDeviceInfo deviceInfo);

    void onError(int code, String message);
}
