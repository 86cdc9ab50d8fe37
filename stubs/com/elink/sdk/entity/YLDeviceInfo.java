/*
 * Stand-in for the elink partner SDK's data class (com.elink.sdk.entity.YLDeviceInfo), which is
 * not available: BluetoothPos fills or reads it.
 */
package com.elink.sdk.entity;

public class YLDeviceInfo {
    private String deviceModel;
    private String userSoftVer;
    private String hardwareSN;
    private String custormerSN;
    private String deviceType;

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public void setUserSoftVer(String userSoftVer) {
        this.userSoftVer = userSoftVer;
    }

    public void setHardwareSN(String hardwareSN) {
        this.hardwareSN = hardwareSN;
    }

    public void setCustormerSN(String custormerSN) {
        this.custormerSN = custormerSN;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
