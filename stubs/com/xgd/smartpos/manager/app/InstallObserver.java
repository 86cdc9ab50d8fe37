/*
 * Stand-in for the terminal's system service interface (com.xgd.smartpos.manager, an AIDL service
 * of the device's system image; not available here): the members the SDK calls.
 * The SDK implements it; VirtualSystemService calls it.
 */
package com.xgd.smartpos.manager.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface InstallObserver extends IInterface {
    String DESCRIPTOR = "com.xgd.smartpos.manager.app.InstallObserver";

    void onInstallFinished(String packageName, int returnCode, String msg) throws RemoteException;


    abstract class Stub extends Binder implements InstallObserver {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static InstallObserver asInterface(IBinder binder) {
            return binder == null ? null : (InstallObserver) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
