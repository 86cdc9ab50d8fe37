/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.aidl.led;

import android.os.RemoteException;

public interface ULed {
    void turnOn(int light) throws RemoteException;

    void turnOff(int light) throws RemoteException;
}
