/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.aidl.beeper;

import android.os.RemoteException;

public interface UBeeper {
    void startBeep(int milliseconds) throws RemoteException;
}
