/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.aidl.serialport;

import android.os.RemoteException;

import com.usdk.apiservice.aidl.data.BytesValue;

/** A serial port; 0 is success. */
public interface USerialPort {
    int open() throws RemoteException;

    int init(int baudRate, int parity, int dataBits) throws RemoteException;

    int write(byte[] data, int timeout) throws RemoteException;

    /** Reads up to length bytes within timeout ms into data. */
    int readData(int length, BytesValue data, int timeout) throws RemoteException;

    int close() throws RemoteException;
}
