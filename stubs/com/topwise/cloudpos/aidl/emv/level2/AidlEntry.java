/*
 * Stand-in for the T1 device service (com.topwise.cloudpos.aidl), which is not available: the
 * members the terminal code calls. VirtualTopwiseService implements it.
 */
package com.topwise.cloudpos.aidl.emv.level2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** A device the terminal obtains but calls nothing on. */
public interface AidlEntry extends IInterface {
    String DESCRIPTOR = "com.topwise.cloudpos.aidl.emv.level2.AidlEntry";

    abstract class Stub extends Binder implements AidlEntry {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlEntry asInterface(IBinder binder) {
            return binder == null ? null : (AidlEntry) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
