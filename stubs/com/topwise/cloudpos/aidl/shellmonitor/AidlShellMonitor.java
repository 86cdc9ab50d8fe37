/*
 * Stand-in for the T1 device service (com.topwise.cloudpos.aidl), which is not available: the
 * members the terminal code calls. VirtualTopwiseService implements it.
 */
package com.topwise.cloudpos.aidl.shellmonitor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** A device the terminal obtains but calls nothing on. */
public interface AidlShellMonitor extends IInterface {
    String DESCRIPTOR = "com.topwise.cloudpos.aidl.shellmonitor.AidlShellMonitor";

    abstract class Stub extends Binder implements AidlShellMonitor {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlShellMonitor asInterface(IBinder binder) {
            return binder == null ? null : (AidlShellMonitor) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
