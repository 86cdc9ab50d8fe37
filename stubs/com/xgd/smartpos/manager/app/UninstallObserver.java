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

public interface UninstallObserver extends IInterface {
    String DESCRIPTOR = "com.xgd.smartpos.manager.app.UninstallObserver";

    void onUninstallFinished(String packageName, int returnCode, String msg) throws RemoteException;


    abstract class Stub extends Binder implements UninstallObserver {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static UninstallObserver asInterface(IBinder binder) {
            return binder == null ? null : (UninstallObserver) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
