/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.aidl.icreader;

import android.os.RemoteException;

import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.data.IntValue;

/** The contact card reader. */
public interface UICCpuReader {
    void searchCard(OnInsertListener listener) throws RemoteException;

    boolean isCardIn() throws RemoteException;

    /** Powers the card on: its ATR and protocol; 0 on success. */
    int powerUp(BytesValue atr, IntValue protocol) throws RemoteException;

    int powerDown() throws RemoteException;

    void stopSearch() throws RemoteException;

    ApduResponse exchangeApdu(byte[] apdu) throws RemoteException;
}
