/*
 * Stand-in for the T1 device service (com.topwise.cloudpos.aidl), which is not available: the
 * members the terminal code calls. VirtualTopwiseService implements it.
 */
package com.topwise.cloudpos.aidl.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The system: serial number and versions. */
public interface AidlSystem extends IInterface {
    String DESCRIPTOR = "com.topwise.cloudpos.aidl.system.AidlSystem";

    String getSerialNo() throws RemoteException;

    String getAndroidKernelVersion() throws RemoteException;

    String getCurSdkVersion() throws RemoteException;

    String getHardWireVersion() throws RemoteException;

    String getSecurityDriverVersion() throws RemoteException;

    abstract class Stub extends Binder implements AidlSystem {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlSystem asInterface(IBinder binder) {
            return binder == null ? null : (AidlSystem) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
