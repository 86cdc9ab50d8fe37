/*
 * Stand-in for the terminal's camera-decode service interface (com.dorvovan.cameradecode, an AIDL
 * service of the device's system image; not available here): the members the scanner calls.
 * VirtualCameraDecodeService implements it.
 */
package com.dorvovan.cameradecode.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICameraDecode extends IInterface {
    String DESCRIPTOR = "com.dorvovan.cameradecode.aidl.ICameraDecode";

    void configure(Bundle settings) throws RemoteException;

    int startScan(int mode, ICameraDecodeCallback callback) throws RemoteException;

    void stopScan() throws RemoteException;

    abstract class Stub extends Binder implements ICameraDecode {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ICameraDecode asInterface(IBinder binder) {
            return binder == null ? null : (ICameraDecode) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
