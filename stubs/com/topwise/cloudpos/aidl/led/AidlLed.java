/*
 * Stand-in for the T1 device service (com.topwise.cloudpos.aidl), which is not available: the
 * members the terminal code calls. VirtualTopwiseService implements it.
 */
package com.topwise.cloudpos.aidl.led;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The LEDs. */
public interface AidlLed extends IInterface {
    String DESCRIPTOR = "com.topwise.cloudpos.aidl.led.AidlLed";

    void setLed(int light, boolean on) throws RemoteException;

    abstract class Stub extends Binder implements AidlLed {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlLed asInterface(IBinder binder) {
            return binder == null ? null : (AidlLed) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
