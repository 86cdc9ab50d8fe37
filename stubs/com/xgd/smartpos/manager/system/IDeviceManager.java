/*
 * Stand-in for the terminal's system service interface (com.xgd.smartpos.manager, an AIDL service
 * of the device's system image; not available here): the members the SDK calls.
 * VirtualSystemService implements it.
 */
package com.xgd.smartpos.manager.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDeviceManager extends IInterface {
    String DESCRIPTOR = "com.xgd.smartpos.manager.system.IDeviceManager";

    void setMobileDataEnabled(boolean enabled) throws RemoteException;

    void setDataRoamingEnabled(boolean enabled) throws RemoteException;


    abstract class Stub extends Binder implements IDeviceManager {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDeviceManager asInterface(IBinder binder) {
            return binder == null ? null : (IDeviceManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
