/*
 * Stand-in for the Sunmi pay hardware service (com.sunmi.pay.hardware), which is not available:
 * the members the P2 terminal code calls. VirtualSunmiDevice implements it.
 */
package com.sunmi.pay.hardware.aidlv2.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The device's LEDs and buzzer. */
public interface BasicOptV2 extends IInterface {
    String DESCRIPTOR = "com.sunmi.pay.hardware.aidlv2.system.BasicOptV2";

    /** Blinks LED index: status, count times, interval ms apart. */
    int a(int index, int status, int count, int interval) throws RemoteException;

    /** Switches LED index: 0 on, 1 off. */
    int d(int index, int status) throws RemoteException;

    /** Beeps count times at frequency Hz, duration ms each, interval ms apart. */
    int e(int count, int frequency, int duration, int interval) throws RemoteException;

    abstract class Stub extends Binder implements BasicOptV2 {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
