/*
 * Stand-in for the elink partner SDK's data class (com.elink.sdk.entity.YLDeviceBaseInfo), which
 * is not available: BluetoothPos fills or reads it.
 */
package com.elink.sdk.entity;

import com.elink.sdk.enums.YLChannel;

public class YLDeviceBaseInfo {
    private YLChannel deviceChannel;
    private String deviceName;
    private String deviceIndentifier;

    public void setDeviceChannel(YLChannel deviceChannel) {
        this.deviceChannel = deviceChannel;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceIndentifier() {
        return deviceIndentifier;
    }

    public void setDeviceIndentifier(String deviceIndentifier) {
        this.deviceIndentifier = deviceIndentifier;
    }
}
