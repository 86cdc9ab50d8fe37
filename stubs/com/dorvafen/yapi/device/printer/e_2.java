/*
 * Stand-in for the Dorvafen device service (package com.dorvafen.yapi, bound from com.dorvafen.ysdk),
 * which is not available: the members the terminal code calls. VirtualDeviceService implements it.
 */
package com.dorvafen.yapi.device.printer;

import android.os.RemoteException;

/** The result of a print job: 0 when printed. */
public interface e_2 {
    void onPrintResult(int result) throws RemoteException;

    abstract class b_2 implements e_2 {
    }
}
