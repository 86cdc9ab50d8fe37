/*
 * Stand-in for the camera-decode service's result callback (AIDL; not available here).
 */
package com.dorvovan.cameradecode.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICameraDecodeCallback extends IInterface {

    void onResult(int retCode, String retData) throws RemoteException;

    void onTypedResult(int retCode, String type, String value) throws RemoteException;

    void onBytesResult(int retCode, String type, byte[] valueCodes) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this stub attaches no descriptor and has no asInterface.
     */
    abstract class Stub extends Binder implements ICameraDecodeCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
