/*
 * Stand-in for the T1 device service (com.topwise.cloudpos.aidl), which is not available: the
 * members the terminal code calls. VirtualTopwiseService implements it.
 */
package com.topwise.cloudpos.aidl.serialport;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** A serial port. */
public interface AidlSerialport extends IInterface {
    String DESCRIPTOR = "com.topwise.cloudpos.aidl.serialport.AidlSerialport";

    boolean open() throws RemoteException;

    void close() throws RemoteException;

    boolean init(int baudRate, byte dataBits, byte parity, byte stopBits) throws RemoteException;

    void sendData(byte[] data, int timeout) throws RemoteException;

    byte[] readData(int timeout) throws RemoteException;

    abstract class Stub extends Binder implements AidlSerialport {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlSerialport asInterface(IBinder binder) {
            return binder == null ? null : (AidlSerialport) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
