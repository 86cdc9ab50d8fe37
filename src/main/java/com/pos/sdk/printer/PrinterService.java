/*
 * Declares the device printer's calls: state and readiness queries, a gray level setting, add
 * methods that each queue one kind of content, and two print calls. Every method declares
 * RemoteException, so callers must handle a failed call to the service.
 */
package com.pos.sdk.printer;

import android.os.Bundle;
import android.os.RemoteException;

import com.pos.sdk.printer.param.BarcodeParam;
import com.pos.sdk.printer.param.ImageParam;
import com.pos.sdk.printer.param.PrintLayout;
import com.pos.sdk.printer.param.TextFormat;
import com.pos.sdk.printer.param.TextParam;

/**
 * The printer service of the device: elements are queued one by one and printed together by
 * printBundle or printWithCallback.
 */
public interface PrinterService {
    PrinterState getPrinterState() throws RemoteException;

    void setGrayLevel(int level) throws RemoteException;

    void addBundle(Bundle bundle) throws RemoteException;

    void addTextFormat(TextFormat format) throws RemoteException;

    void addLayout(PrintLayout layout) throws RemoteException;

    void addImage(ImageParam image) throws RemoteException;

    void addBarcode(BarcodeParam barcode) throws RemoteException;

    void addTextParam(TextParam text) throws RemoteException;

    boolean isReady() throws RemoteException;

    /**
     * Returns nothing, and the print's result arrives through the given callback.
     */
    void printWithCallback(Bundle bundle, PrinterCallback callback) throws RemoteException;

    /**
     * Hands back the printer's state as the return value instead.
     */
    PrinterState printBundle(Bundle bundle) throws RemoteException;
}
