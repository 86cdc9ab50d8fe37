/*
 * Stand-in for the face service's init callback (AIDL; not available here).
 */
package com.dorvovan.face;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface FaceInitCallback extends IInterface {

    void onInitResult(int status) throws RemoteException;

    abstract class Stub extends Binder implements FaceInitCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
