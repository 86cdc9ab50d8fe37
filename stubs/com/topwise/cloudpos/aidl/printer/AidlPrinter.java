/*
 * Stand-in for the T1 device service (com.topwise.cloudpos.aidl), which is not available: the
 * members the terminal code calls. VirtualTopwiseService implements it.
 */
package com.topwise.cloudpos.aidl.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The printer: images queued, then printed. */
public interface AidlPrinter extends IInterface {
    String DESCRIPTOR = "com.topwise.cloudpos.aidl.printer.AidlPrinter";

    void addRuiImage(Bitmap image, int align) throws RemoteException;

    void printRuiQueue(AidlPrinterListener listener) throws RemoteException;

    int getPrinterState() throws RemoteException;

    abstract class Stub extends Binder implements AidlPrinter {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlPrinter asInterface(IBinder binder) {
            return binder == null ? null : (AidlPrinter) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
