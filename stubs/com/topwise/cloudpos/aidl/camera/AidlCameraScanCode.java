/*
 * Stand-in for the T1 device service (com.topwise.cloudpos.aidl), which is not available: the
 * members the terminal code calls. VirtualTopwiseService implements it.
 */
package com.topwise.cloudpos.aidl.camera;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** A device the terminal obtains but calls nothing on. */
public interface AidlCameraScanCode extends IInterface {
    String DESCRIPTOR = "com.topwise.cloudpos.aidl.camera.AidlCameraScanCode";

    abstract class Stub extends Binder implements AidlCameraScanCode {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlCameraScanCode asInterface(IBinder binder) {
            return binder == null ? null : (AidlCameraScanCode) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
