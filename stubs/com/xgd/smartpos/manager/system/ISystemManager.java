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

public interface ISystemManager extends IInterface {
    String DESCRIPTOR = "com.xgd.smartpos.manager.system.ISystemManager";

    void updateFirmware(String path, int mode) throws RemoteException;

    int updateTms(String path) throws RemoteException;

    boolean executeCommand(String command) throws RemoteException;

    void reboot() throws RemoteException;

    void setUsbCdcEnabled(boolean enabled) throws RemoteException;

    void setAirplaneMode(boolean on) throws RemoteException;

    void setNetworkStatusListener(NetworkStatusListener listener) throws RemoteException;

    void switchMobileDataSlot(int slot) throws RemoteException;


    abstract class Stub extends Binder implements ISystemManager {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISystemManager asInterface(IBinder binder) {
            return binder == null ? null : (ISystemManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
