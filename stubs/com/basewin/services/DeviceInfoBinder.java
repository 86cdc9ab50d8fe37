/* Stand-in for the P2000L's device service (com.basewin.services): the device's identity. */
package com.basewin.services;

import android.os.Build;

public class DeviceInfoBinder {

    public String getDeviceType() {
        return Build.MODEL;
    }

    public String getSN() {
        return System.getProperty("p2000l.sn", "P2000LSIM0001");
    }

    public String getVName() {
        return Build.MANUFACTURER;
    }

    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getSDKVersion() {
        return "1.0";
    }
}
