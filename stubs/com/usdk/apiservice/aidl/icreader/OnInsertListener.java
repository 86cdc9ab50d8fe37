/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.aidl.icreader;

import android.os.RemoteException;

public interface OnInsertListener {
    void onCardInsert() throws RemoteException;

    void onFail(int error) throws RemoteException;

    abstract class Stub implements OnInsertListener {
    }
}
