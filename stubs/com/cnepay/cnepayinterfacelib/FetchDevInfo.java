/*
 * Stand-in for the cnepay partner interface library (com.cnepay.cnepayinterfacelib.FetchDevInfo),
 * which is not available: Mf60DeviceImpl and DeviceCardOps implement, fill or call it for a
 * partner app.
 */
package com.cnepay.cnepayinterfacelib;

public class FetchDevInfo {
    public String ksn;
    public String hardwareVer;
    public String mac;
    public String name;
    public String deviceType;
    public String deviceModel;
}
