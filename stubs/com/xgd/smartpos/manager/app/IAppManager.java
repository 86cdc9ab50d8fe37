/*
 * Stand-in for the terminal's system service interface (com.xgd.smartpos.manager, an AIDL service
 * of the device's system image; not available here): the members the SDK calls.
 * VirtualSystemService implements it.
 */
package com.xgd.smartpos.manager.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAppManager extends IInterface {
    String DESCRIPTOR = "com.xgd.smartpos.manager.app.IAppManager";

    void installApp(String path, InstallObserver observer, String installer) throws RemoteException;

    void uninstallApp(String packageName, UninstallObserver observer) throws RemoteException;


    abstract class Stub extends Binder implements IAppManager {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppManager asInterface(IBinder binder) {
            return binder == null ? null : (IAppManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
