/*
 * Stand-in for the Dorvafen device service (package com.dorvafen.yapi, bound from com.dorvafen.ysdk),
 * which is not available: the members the terminal code calls. VirtualDeviceService implements it.
 */
package com.dorvafen.yapi.device.printer;

import android.os.RemoteException;

/** The printer's status: 0 ready, -1004 busy, other values an error. */
public interface f_2 {
    int getStatus() throws RemoteException;
}
