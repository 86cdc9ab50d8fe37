/*
 * Stand-in for the Dorvafen device service (package com.dorvafen.yapi, bound from com.dorvafen.ysdk),
 * which is not available: the members the terminal code calls. VirtualDeviceService implements it.
 */
package com.dorvafen.yapi.device.pinpad;

import android.os.RemoteException;

/** The device's pin pad. */
public interface m_2 {
    /** The MAC of data under the given key (mode, key type, algorithm) into out; 0 on success. */
    int b(int mode, int keyType, int algorithm, byte[] data, byte[] key, byte[] out) throws RemoteException;
}
