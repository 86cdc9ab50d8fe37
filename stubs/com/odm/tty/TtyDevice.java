/*
 * Stand-in for the P2000L's serial (tty) driver (com.odm.tty), which is not available: every tty
 * is a SerialLine to the device file the run property p2000l.com.path names, or else a loopback.
 */
package com.odm.tty;

import com.xinguodu.ddiinterface.SerialLine;

import java.io.IOException;

public class TtyDevice {
    private final String path;
    private final SerialLine line = new SerialLine("p2000l.com.path");

    public TtyDevice(String path) {
        this.path = path;
    }

    /** 0 when the line opens, else -1. */
    public int ttyOpen(int flags) {
        System.out.println("[p2000l] open " + path);
        return line.open() ? 0 : -1;
    }

    /** The bytes written, or -1. */
    public int ttyWrite(byte[] data, int length) {
        try {
            line.write(data, length);
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    /** The bytes read into buffer (up to max), waiting up to timeoutMs for the first; 0 when none came, -1 on error. */
    public int ttyRead(byte[] buffer, int max, int timeoutMs) {
        try {
            return line.read(buffer, max, timeoutMs);
        } catch (IOException e) {
            return -1;
        }
    }

    public void ttyClose() {
        line.close();
    }
}
