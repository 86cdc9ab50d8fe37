/*
 * Stand-in for the T1 device service (com.topwise.cloudpos.aidl), which is not available: the
 * members the terminal code calls. VirtualTopwiseService implements it.
 */
package com.topwise.cloudpos.aidl.emv.level2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** A device the terminal obtains but calls nothing on. */
public interface AidlQpboc extends IInterface {
    String DESCRIPTOR = "com.topwise.cloudpos.aidl.emv.level2.AidlQpboc";

    abstract class Stub extends Binder implements AidlQpboc {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlQpboc asInterface(IBinder binder) {
            return binder == null ? null : (AidlQpboc) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
