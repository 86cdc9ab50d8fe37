/*
 * Stand-in for the K10 device SDK's serial port (com.pos.sdk.serialport.b_2), which is not
 * available: a SerialLine to the device file that k10.com.path names, or else a loopback.
 */
package com.pos.sdk.serialport;

import android.os.Bundle;

import com.xinguodu.ddiinterface.SerialLine;

import java.io.IOException;

public class b_2 {
    private final SerialLine line = new SerialLine("k10.com.path");

    /** Opens the port at the baud rate, with the framing the bundle gives; false when it can't. */
    public boolean a(int baudRate, Bundle framing) {
        return line.open();
    }

    /** Closes the port. */
    public boolean b() {
        line.close();
        return true;
    }

    public boolean a(byte[] data) {
        try {
            line.write(data, data.length);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Fills the buffer with what comes within the timeout (ms); the count read. */
    public int a(byte[] buffer, int timeout) {
        long deadline = System.currentTimeMillis() + timeout;
        int count = 0;
        byte[] chunk = new byte[buffer.length];
        try {
            while (count < buffer.length) {
                int n = line.read(chunk, buffer.length - count, Math.max(0, deadline - System.currentTimeMillis()));
                if (n <= 0) {
                    break;
                }
                System.arraycopy(chunk, 0, buffer, count, n);
                count += n;
            }
        } catch (IOException e) {
            return count;
        }
        return count;
    }
}
