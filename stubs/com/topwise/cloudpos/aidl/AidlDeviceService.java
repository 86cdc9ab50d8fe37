/*
 * Stand-in for the T1 device service (com.topwise.cloudpos.aidl), which is not available: the
 * members the terminal code calls. VirtualTopwiseService implements it.
 */
package com.topwise.cloudpos.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The device service: the binders of its devices. */
public interface AidlDeviceService extends IInterface {
    String DESCRIPTOR = "com.topwise.cloudpos.aidl.AidlDeviceService";

    IBinder getSystemService() throws RemoteException;

    IBinder getBuzzer() throws RemoteException;

    IBinder getDecoder() throws RemoteException;

    IBinder getLed() throws RemoteException;

    IBinder getPinPad(int type) throws RemoteException;

    IBinder getPrinter() throws RemoteException;

    IBinder getInsertCardReader() throws RemoteException;

    IBinder getRFIDReader() throws RemoteException;

    IBinder getPSAMReader(int type) throws RemoteException;

    IBinder getMagCardReader() throws RemoteException;

    IBinder getCPUCard() throws RemoteException;

    IBinder getSerialPort(int port) throws RemoteException;

    IBinder getShellMonitor() throws RemoteException;

    IBinder getPedestal() throws RemoteException;

    IBinder getL2Emv() throws RemoteException;

    IBinder getL2Pure() throws RemoteException;

    IBinder getL2Paypass() throws RemoteException;

    IBinder getL2Paywave() throws RemoteException;

    IBinder getL2Entry() throws RemoteException;

    IBinder getL2Amex() throws RemoteException;

    IBinder getL2Qpboc() throws RemoteException;

    IBinder getCameraManager() throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one does not override onTransact, so calls that come
     * over a binder from another process are not dispatched to the methods.
     */
    abstract class Stub extends Binder implements AidlDeviceService {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Only a local interface is found here, so a binder from another process gives null;
         * AIDL-generated stubs wrap such a binder in a proxy instead.
         */
        public static AidlDeviceService asInterface(IBinder binder) {
            return binder == null ? null : (AidlDeviceService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
