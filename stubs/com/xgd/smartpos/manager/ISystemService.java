/*
 * Stand-in for the terminal's system service interface (com.xgd.smartpos.manager, an AIDL service
 * of the device's system image; not available here): the members the SDK calls.
 * VirtualSystemService implements it.
 */
package com.xgd.smartpos.manager;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISystemService extends IInterface {
    String DESCRIPTOR = "com.xgd.smartpos.manager.ISystemService";

    IBinder getManagerBinder(int moduleCode) throws RemoteException;

    int transceiveData(int command, byte[] dIn, byte[] attachOut, byte[] dOut) throws RemoteException;


    abstract class Stub extends Binder implements ISystemService {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISystemService asInterface(IBinder binder) {
            return binder == null ? null : (ISystemService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
