/*
 * Stand-in for the T1 device service (com.topwise.cloudpos.aidl), which is not available: the
 * members the terminal code calls. VirtualTopwiseService implements it.
 */
package com.topwise.cloudpos.aidl.emv.level2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** A device the terminal obtains but calls nothing on. */
public interface AidlEmvL2 extends IInterface {
    String DESCRIPTOR = "com.topwise.cloudpos.aidl.emv.level2.AidlEmvL2";

    abstract class Stub extends Binder implements AidlEmvL2 {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlEmvL2 asInterface(IBinder binder) {
            return binder == null ? null : (AidlEmvL2) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
