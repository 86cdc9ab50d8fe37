/*
 * Stand-in for the Dorvafen device service (package com.dorvafen.yapi, bound from com.dorvafen.ysdk),
 * which is not available: the members the terminal code calls. VirtualDeviceService implements it.
 */
package com.dorvafen.yapi.device.reader.mag;

import android.os.RemoteException;

/** The result of a swipe: 0 and the tracks. */
public interface d_2 {
    void onSearchResult(int retCode, a_2 tracks) throws RemoteException;

    abstract class b_2 implements d_2 {
    }
}
