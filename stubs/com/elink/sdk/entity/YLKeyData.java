/*
 * Stand-in for the elink partner SDK's data class (com.elink.sdk.entity.YLKeyData), which is not
 * available: BluetoothPos fills or reads it.
 */
package com.elink.sdk.entity;

public class YLKeyData {
    private String pinKeyData;
    private String macKeyData;
    private String track2KeyData;

    public String getPinKeyData() {
        return pinKeyData;
    }

    public String getMacKeyData() {
        return macKeyData;
    }

    public String getTrack2KeyData() {
        return track2KeyData;
    }
}
