/*
 * Stand-in for the Sunmi printer service (com.sunmi.peripheral.printer), which is not available:
 * the members the P2 terminal code calls. VirtualSunmiDevice implements it.
 */
package com.sunmi.peripheral.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The printer: a buffer of texts that a commit prints. */
public interface SunmiPrinterService extends IInterface {
    String DESCRIPTOR = "com.sunmi.peripheral.printer.SunmiPrinterService";

    /** Starts a print buffer, emptied first when clean. */
    void i(boolean clean) throws RemoteException;

    /** Adds a text in a typeface ("" the default) and size to the buffer. */
    void a(String text, String typeface, int fontSize, InnerResultCallback callback) throws RemoteException;

    /** Ends the buffer, printing it when commit; the callback has the result. */
    void a(boolean commit, InnerResultCallback callback) throws RemoteException;

    /** The printer's state (1 ready, 4 out of paper). */
    int O2() throws RemoteException;

    abstract class Stub extends Binder implements SunmiPrinterService {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
