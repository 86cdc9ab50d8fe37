/*
 * Stand-in for the Dorvafen device service (package com.dorvafen.yapi, bound from com.dorvafen.ysdk),
 * which is not available: the members the terminal code calls. VirtualDeviceService implements it.
 */
package com.dorvafen.yapi.device.reader.icc;

import android.os.RemoteException;

/** A card reader (contact slot or contactless field). */
public interface b_2 {
    /** Searches for a card of the given types; the listener gets the result. */
    void a(e_2 listener, int timeout, String[] cardTypes) throws RemoteException;

    /** Stops the search. */
    void c() throws RemoteException;

    /** Whether a card is in the reader. */
    boolean c1() throws RemoteException;
}
