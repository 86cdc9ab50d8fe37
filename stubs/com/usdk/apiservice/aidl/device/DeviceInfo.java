/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.aidl.device;

/** The device's model, serial number and versions. */
public class DeviceInfo {
    private final String model;
    private final String serialNo;
    private final String firmwareVersion;
    private final String androidKernelVersion;
    private final String androidOSVersion;

    public DeviceInfo(String model, String serialNo, String firmwareVersion, String androidKernelVersion, String androidOSVersion) {
        this.model = model;
        this.serialNo = serialNo;
        this.firmwareVersion = firmwareVersion;
        this.androidKernelVersion = androidKernelVersion;
        this.androidOSVersion = androidOSVersion;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getAndroidKernelVersion() {
        return androidKernelVersion;
    }

    public String getAndroidOSVersion() {
        return androidOSVersion;
    }
}
