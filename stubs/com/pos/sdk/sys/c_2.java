/*
 * Stand-in for the K10 device SDK's system device (com.pos.sdk.sys.c_2), which is not available:
 * the simulated K10's serial number (property k10.sn), firmware version and clock.
 */
package com.pos.sdk.sys;

public class c_2 {
    /** What the device reports. */
    public enum a_2 {
        SN,
        VERSION_1902
    }

    public String a(a_2 item) {
        if (item == a_2.SN) {
            return System.getProperty("k10.sn", "K10SIM0000001");
        }
        return "Firmware V1.0";
    }

    /** Sets the device clock. */
    public void a(long millis) {
        System.out.println("[k10] clock set to " + new java.util.Date(millis));
    }
}
