/*
 * Stand-in for the terminal's system service interface (com.xgd.smartpos.manager, an AIDL service
 * of the device's system image; not available here): the members the SDK calls.
 * The SDK implements it; VirtualSystemService calls it.
 */
package com.xgd.smartpos.manager.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

public interface NetworkStatusListener extends IInterface {
    String DESCRIPTOR = "com.xgd.smartpos.manager.system.NetworkStatusListener";

    void onData(Map netStatus) throws RemoteException;

    void onComplete(Map result) throws RemoteException;

    void onError(int error, String reason) throws RemoteException;


    abstract class Stub extends Binder implements NetworkStatusListener {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static NetworkStatusListener asInterface(IBinder binder) {
            return binder == null ? null : (NetworkStatusListener) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
