/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.aidl.vectorprinter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/** The printer: texts and images added, then printed. */
public interface UVectorPrinter extends IInterface {
    void init(Bundle config) throws RemoteException;

    void addText(Bundle format, String text) throws RemoteException;

    void addImage(Bundle format, Bitmap image) throws RemoteException;

    void startPrint(OnPrintListener listener) throws RemoteException;

    /** 0 when ready. */
    int getStatus() throws RemoteException;
}
