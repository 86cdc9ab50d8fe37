/*
 * Stand-in for the Dorvafen device service (package com.dorvafen.yapi, bound from com.dorvafen.ysdk),
 * which is not available: the members the terminal code calls. VirtualDeviceService implements it.
 */
package com.dorvafen.yapi.device.printer;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.List;

/** The printer shared by the apps: prints lines, then reports the result. */
public interface d_2 {
    void a(List<c_2> lines, e_2 listener, Bundle config) throws RemoteException;
}
