/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.aidl.rfreader;

import android.os.RemoteException;

import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;

/** The contactless card reader. */
public interface URFReader {
    void searchCard(OnPassListener listener) throws RemoteException;

    boolean isExist() throws RemoteException;

    /** Activates the card of the given type: its ATS; 0 on success. */
    int activate(int cardType, BytesValue ats) throws RemoteException;

    void deactivate() throws RemoteException;

    void stopSearch() throws RemoteException;

    ApduResponse exchangeApdu(byte[] apdu) throws RemoteException;
}
