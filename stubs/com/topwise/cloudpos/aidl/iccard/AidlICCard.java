/*
 * Stand-in for the T1 device service (com.topwise.cloudpos.aidl), which is not available: the
 * members the terminal code calls. VirtualTopwiseService implements it.
 */
package com.topwise.cloudpos.aidl.iccard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The contact card reader. */
public interface AidlICCard extends IInterface {
    String DESCRIPTOR = "com.topwise.cloudpos.aidl.iccard.AidlICCard";

    boolean open() throws RemoteException;

    void close() throws RemoteException;

    boolean isExist() throws RemoteException;

    byte[] reset(int mode) throws RemoteException;

    byte[] apduComm(byte[] apdu) throws RemoteException;

    abstract class Stub extends Binder implements AidlICCard {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlICCard asInterface(IBinder binder) {
            return binder == null ? null : (AidlICCard) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
