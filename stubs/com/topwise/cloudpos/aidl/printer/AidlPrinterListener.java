/*
 * Stand-in for the T1 device service (com.topwise.cloudpos.aidl), which is not available: the
 * members the terminal code calls. VirtualTopwiseService implements it.
 */
package com.topwise.cloudpos.aidl.printer;

import android.os.RemoteException;

public interface AidlPrinterListener {
    void onPrintFinish() throws RemoteException;

    void onError(int error) throws RemoteException;

    abstract class Stub implements AidlPrinterListener {
    }
}
