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

public interface IHardwareManager extends IInterface {
    String DESCRIPTOR = "com.xgd.smartpos.manager.system.IHardwareManager";

    void setHomeKeyEnabled(boolean enabled) throws RemoteException;

    boolean setTaskKeyEnabled(boolean enabled) throws RemoteException;

    boolean setPowerKeyEnabled(boolean enabled) throws RemoteException;

    boolean setControlBarDisabled(boolean disabled) throws RemoteException;


    abstract class Stub extends Binder implements IHardwareManager {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IHardwareManager asInterface(IBinder binder) {
            return binder == null ? null : (IHardwareManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
