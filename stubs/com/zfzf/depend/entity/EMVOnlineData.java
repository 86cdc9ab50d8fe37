/*
 * Stand-in for the zfzf partner SDK's data class (com.zfzf.depend.entity.EMVOnlineData), which is not
 * available: the MF reader SDK's device/BluetoothPosManager reads it.
 */
package com.zfzf.depend.entity;

public class EMVOnlineData {
    private String onlineData;
    private String responseCode;

    public String getOnlineData() {
        return onlineData;
    }

    public void setOnlineData(String onlineData) {
        this.onlineData = onlineData;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }
}
