/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.aidl.magreader;

import android.os.Bundle;
import android.os.RemoteException;

public interface OnSwipeListener {
    void onSuccess(Bundle tracks) throws RemoteException;

    void onError(int error) throws RemoteException;

    void onTimeout() throws RemoteException;

    abstract class Stub implements OnSwipeListener {
    }
}
