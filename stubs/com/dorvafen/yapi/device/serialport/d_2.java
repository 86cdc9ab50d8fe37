/*
 * Stand-in for the Dorvafen device service (package com.dorvafen.yapi, bound from com.dorvafen.ysdk),
 * which is not available: the members the terminal code calls. VirtualDeviceService implements it.
 */
package com.dorvafen.yapi.device.serialport;

import android.os.RemoteException;

/** A USB serial port. */
public interface d_2 {
    /** Prepares the port. */
    int P0() throws RemoteException;

    /** Opens it: baud rate, data bits, stop bits, parity; 0 on success. */
    int d(int baudRate, int dataBits, int stopBits, int parity) throws RemoteException;

    /** Writes length bytes; 0 on success. */
    int b(byte[] data, int length, long timeout) throws RemoteException;

    /** Reads up to length bytes within the timeout (ms); the count read. */
    int c(byte[] buffer, int length, long timeout) throws RemoteException;

    void close() throws RemoteException;
}
