/*
 * Stand-in for the Dorvafen device service (package com.dorvafen.yapi, bound from com.dorvafen.ysdk),
 * which is not available: the members the terminal code calls. VirtualDeviceService implements it.
 */
package com.dorvafen.yapi.device.reader.mag;

import android.os.Bundle;
import android.os.RemoteException;

/** The magnetic stripe reader. */
public interface b_2 {
    /** Turns the reader on or off. */
    void r(boolean on) throws RemoteException;

    /** Waits for a swipe; the listener gets the tracks. */
    void a(d_2 listener, int timeout, Bundle params) throws RemoteException;

    /** Stops waiting. */
    void c() throws RemoteException;
}
