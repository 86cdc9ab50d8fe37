/*
 * Stand-in for the cnepay partner interface library
 * (com.cnepay.cnepayinterfacelib.ConnectDeviceListener), which is not available: Mf60DeviceImpl
 * and DeviceCardOps implement, fill or call it for a partner app.
 */
package com.cnepay.cnepayinterfacelib;

public interface ConnectDeviceListener {
    void openSucc();

    void openFail(int code, String message);
}
