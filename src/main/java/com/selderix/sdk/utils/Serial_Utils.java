/*
 * Drives one serial device through a single shared native serial object and one file descriptor,
 * both held in static fields, so every static method works on the same port. openSerial must run
 * first: it creates the serial object and stores the descriptor that writeSerial, readSerial,
 * flush, isEmpty and close then pass to it. Each method catches any exception, prints it and
 * returns -1 in that case. This includes the NullPointerException raised when a method is called
 * before openSerial has created the object.
 */
package com.selderix.sdk.utils;

import android.util.Log;

import codec.HexConverter;
import com.android.device.serial;
import com.selderix.file.logfile;

import java.io.File;

public class Serial_Utils {
    private static serial mSerial	=   null;
    private static Serial_Utils mSerialUtils = null;

    public static String PORT_PATH = "/dev/ttyMSM1";
    /**
     * Descriptor of the currently open port, or -1 when none is open; openSerial sets it and close
     * clears it.
     */
    static int fd = -1;
    public static int bps = 115200;
    private static final String TAG = "SerialUtils";

    /**
     * Lazily creates one instance; all state is static, so the instance carries none of it.
     */
    public static Serial_Utils getInstance() {
        if(mSerialUtils == null){
            mSerialUtils = new Serial_Utils();
        }

        return mSerialUtils;
    }

    /**
     * Returns the new descriptor, or -1 when the device file is not both readable and writable.
     * The native open takes databits, stopbits, parity and flow_ctrl in a different order from
     * this method's parameters.
     */
    public static int openSerial(String portPath, int baudrate, int flow_ctrl, int databits, int stopbits, int parity) {
        if (mSerial == null) {
            mSerial = new serial();
        }

        Log.e(TAG, "PORT_PATH: " + portPath + ", bps: " + baudrate + ", flow_ctrl: " + flow_ctrl + ", databits: " + databits + ", stopbits: " + stopbits + ", parity: " + parity);
        try {
            File deviceFile = new File(portPath);
            // Any previously open descriptor is closed and cleared first, so reopening never
            // leaves the old one held.
            if (null != mSerial) {
                mSerial.close(fd);
                fd = -1;
            }

            if (deviceFile.canRead() && deviceFile.canWrite()) {
                fd = mSerial.open(portPath, baudrate, databits, stopbits, parity, flow_ctrl);
            }
            Log.e(TAG, "openSerialPort: fd = " + fd);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fd;
    }

    public static int writeSerial(byte[] data, int size) {
        int w = -1;
        try {
            logfile.printLog(TAG + "===" + "writeSerial: start");
            w = mSerial.write(fd, data, size);
            logfile.printLog(TAG + "===" + "writeSerial: write ret = " + w);
        } catch (Exception e) {
            e.printStackTrace();
            logfile.printLog(TAG + "===" + "Exception: " + e.getMessage());
        }

        return w;
    }

    public static int readSerial(byte[] data, int size, int timeout) {
        int r = -1;
        try {
            logfile.printLog(TAG + "===" + "readSerial: start");
            // milliseconds rounded up to whole seconds
            int seconds = timeout / 1000;
            if (timeout % 1000 != 0) {
                seconds = seconds + 1;
            }

            // Timeout example: 1500 ms becomes 2 seconds, 2000 ms stays 2, and 0 stays 0.
            r =  mSerial.read(fd, data, size, seconds);
            logfile.printLog(TAG + "===" + "readSerial: read len = \" + RecBufLen, read rbuf = " + HexConverter.toHexString(data));
        } catch (Exception e) {
            e.printStackTrace();
            logfile.printLog(TAG + "===" + "Exception: " + e.getMessage());
        }

        return r;
    }


    public static int flush() {
        int ret = -1;

        try {
            ret = mSerial.flush(fd);
            logfile.printLog(TAG + "===" + "flush: " + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }


    public static int isEmpty(int flag) {
        int ret = -1;

        try {
            ret = mSerial.isEmpty(fd, flag);
            logfile.printLog(TAG + "===" + "isEmpty: " + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static int close() {
        int ret = -1;

        try {
            // fd is cleared only when the native close returns without throwing.
            ret = mSerial.close(fd);
            fd = -1;
            logfile.printLog(TAG + "===" + "close: " + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

}
