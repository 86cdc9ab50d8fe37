/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.aidl.device;

import android.os.RemoteException;

public interface UDeviceManager {
    DeviceInfo getDeviceInfo() throws RemoteException;

    /** Sets the date and time, yyyyMMddHHmmss. */
    void updateSystemDatetime(String dateTime) throws RemoteException;
}
