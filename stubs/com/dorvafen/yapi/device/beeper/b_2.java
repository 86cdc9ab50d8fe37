/*
 * Stand-in for the Dorvafen device service (package com.dorvafen.yapi, bound from com.dorvafen.ysdk),
 * which is not available: the members the terminal code calls. VirtualDeviceService implements it.
 */
package com.dorvafen.yapi.device.beeper;

import android.os.RemoteException;

/** The beeper: beeps the given tone. */
public interface b_2 {
    void b(int tone) throws RemoteException;
}
