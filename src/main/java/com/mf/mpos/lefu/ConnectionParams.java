/*
 * Carries a connection type, a device name and a device address. The type starts as Bluetooth and
 * both strings start null; the setters overwrite values without checks.
 */
package com.mf.mpos.lefu;

import com.mf.mpos.pub.PosConstants;

public class ConnectionParams {

    private PosConstants.CommType connectionType;
    private String deviceName;
    private String deviceAddress;

    /**
     * Bluetooth is the default, so callers that need another PosConstants.CommType must call
     * setConnectionType.
     */
    public ConnectionParams() {
        connectionType = PosConstants.CommType.BLUETOOTH;
    }

    public void setConnectionType(PosConstants.CommType connectionType) {
        this.connectionType = connectionType;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public PosConstants.CommType getConnectionType() {
        return connectionType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

}
