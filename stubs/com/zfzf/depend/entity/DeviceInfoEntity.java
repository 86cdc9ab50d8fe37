/*
 * Stand-in for the zfzf partner SDK's data class (com.zfzf.depend.entity.DeviceInfoEntity), which is not
 * available: the MF reader SDK's device/BluetoothPosManager fills it.
 */
package com.zfzf.depend.entity;

public class DeviceInfoEntity {
    private int deviceType;
    private String ksn;
    private int currentElePer;
    private String firmwareVer;

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public void setCurrentElePer(int currentElePer) {
        this.currentElePer = currentElePer;
    }

    public void setFirmwareVer(String firmwareVer) {
        this.firmwareVer = firmwareVer;
    }
}
