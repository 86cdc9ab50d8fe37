/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.aidl.vectorprinter;

import android.os.RemoteException;

public interface OnPrintListener {
    void onStart() throws RemoteException;

    void onFinish() throws RemoteException;

    void onError(int error, String message) throws RemoteException;

    abstract class Stub implements OnPrintListener {
    }
}
