/*
 * Stand-in for the Dorvafen device service (package com.dorvafen.yapi, bound from com.dorvafen.ysdk),
 * which is not available: the members the terminal code calls. VirtualDeviceService implements it.
 */
package com.dorvafen.yapi.device.reader.icc;

import android.os.Bundle;
import android.os.RemoteException;

/** The result of a card search: 0 and the card's info (CardType) when one is found. */
public interface e_2 {
    void onSearchResult(int retCode, Bundle info) throws RemoteException;

    abstract class b_2 implements e_2 {
    }
}
