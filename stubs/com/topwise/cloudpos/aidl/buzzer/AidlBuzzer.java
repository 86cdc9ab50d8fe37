/*
 * Stand-in for the T1 device service (com.topwise.cloudpos.aidl), which is not available: the
 * members the terminal code calls. VirtualTopwiseService implements it.
 */
package com.topwise.cloudpos.aidl.buzzer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The buzzer. */
public interface AidlBuzzer extends IInterface {
    String DESCRIPTOR = "com.topwise.cloudpos.aidl.buzzer.AidlBuzzer";

    void beep(int mode, int milliseconds) throws RemoteException;

    abstract class Stub extends Binder implements AidlBuzzer {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlBuzzer asInterface(IBinder binder) {
            return binder == null ? null : (AidlBuzzer) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
