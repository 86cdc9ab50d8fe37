/*
 * Reports the terminal's identity: the firmware version and serial number come from driver (Ddi)
 * calls that fill byte buffers, and the rest come from android.os.Build and the os.version
 * property.
 */
package com.dorvovan.oaf.apiv3;

import android.os.Build;

import com.xinguodu.ddiinterface.Ddi;

import java.nio.charset.StandardCharsets;

/** What the terminal is: model, vendor, serial number and software versions. */
public class SystemInfo {

    /** The version of this device SDK. */
    public static final String SDK_VERSION = "3.0";

    private static final int FIRMWARE_VERSION = 2;

    public String getFirmwareVersion() {
        byte[] buf = new byte[64];
        // A non-zero driver code gives an empty string instead of an exception.
        return Ddi.ddi_sys_get_firmwarever(buf, FIRMWARE_VERSION) == 0 ? text(buf) : "";
    }

    public String getSerialNumber() {
        byte[] buf = new byte[32];
        return Ddi.ddi_sys_read_dsn(buf) == 0 ? text(buf) : "";
    }

    public String getVendor() {
        return Build.MANUFACTURER;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getKernelVersion() {
        return System.getProperty("os.version", "");
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    // ASCII up to the first zero byte
    private static String text(byte[] buf) {
        int len = 0;
        while (len < buf.length && buf[len] != 0) {
            len++;
        }
        // Example: the bytes 'V','1',' ',0,'X' give "V1", because the zero ends the text and
        // trim() drops the trailing space.
        return new String(buf, 0, len, StandardCharsets.US_ASCII).trim();
    }
}
