/*
 * Stand-in for the terminal's face service interface (com.dorvovan.face, an AIDL service of the
 * device's system image; not available here): the members the SDK calls. VirtualFaceService
 * implements it.
 */
package com.dorvovan.face;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface RemoteFaceService extends IInterface {
    String DESCRIPTOR = "com.dorvovan.face.RemoteFaceService";

    int initModel(Bundle params, FaceInitCallback callback) throws RemoteException;

    int startRecognize(FaceRecognizeCallback callback) throws RemoteException;

    void release() throws RemoteException;

    String getVersion() throws RemoteException;

    abstract class RemoteFaceServiceStub extends Binder implements RemoteFaceService {
        protected RemoteFaceServiceStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RemoteFaceService asInterface(IBinder binder) {
            return binder == null ? null : (RemoteFaceService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
