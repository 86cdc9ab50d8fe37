/*
 * Stand-in for the face service's recognition callback (AIDL; not available here).
 */
package com.dorvovan.face;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.dorvovan.face.entity.FaceResult;

public interface FaceRecognizeCallback extends IInterface {

    void onRecognizeResult(int status, FaceResult faceResult) throws RemoteException;

    abstract class Stub extends Binder implements FaceRecognizeCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
