/*
 * Stand-in for the cnepay partner interface library
 * (com.cnepay.cnepayinterfacelib.CallbackPBOCData), which is not available: Mf60DeviceImpl and
 * DeviceCardOps implement, fill or call it for a partner app.
 */
package com.cnepay.cnepayinterfacelib;

public class CallbackPBOCData {
    private String authCode;
    private byte[] pbocData;

    public String getAuthCode() {
        return authCode;
    }

    public byte[] getPbocData() {
        return pbocData;
    }
}
