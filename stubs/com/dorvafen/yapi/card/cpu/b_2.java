/*
 * Stand-in for the Dorvafen device service (package com.dorvafen.yapi, bound from com.dorvafen.ysdk),
 * which is not available: the members the terminal code calls. VirtualDeviceService implements it.
 */
package com.dorvafen.yapi.card.cpu;

import android.os.RemoteException;

/** A CPU card in a reader. */
public interface b_2 {
    /** Powers the card on, its ATR into atr; the ATR's length, 0 with no card. */
    int b(byte[] atr) throws RemoteException;

    /** Exchanges one APDU; 0 on success. */
    int a(a_2 apdu) throws RemoteException;

    /** Powers the card off. */
    void v() throws RemoteException;
}
