/*
 * Stand-in for the elink partner SDK's listener (com.elink.sdk.callback.DeviceSearchListener),
 * which is not available: BluetoothPos reports to it.
 */
package com.elink.sdk.callback;

import com.elink.sdk.entity.YLDeviceBaseInfo;

public interface DeviceSearchListener {
    void discoverOneDevice(YLDeviceBaseInfo deviceInfo);

    void discoverComplete();
}
