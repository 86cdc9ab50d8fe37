/*
 * Prints text through the remote SunmiPrinterService and funnels every printer callback into one
 * completion flag. print resets printingFinished to false, makes three service calls that share
 * innerResultCallbcak, and maps any RemoteException to a PrintException. Each of the four callback
 * methods logs its result and sets the flag to true. open and close do nothing, and isPaperMissing
 * calls the service but reports false.
 */
package com.torrovik.cardterminal.hal.p2;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;
import com.torrovik.utils.logger.Logger;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.concurrent.atomic.AtomicBoolean;

public class CheckPrinter implements BaseCheckPrinter {

    private static final String TAG = CheckPrinter.class.getCanonicalName();

    private static final int MAX_LINES = 128;

    /**
     * print resets this flag to false, and any callback sets it to true, whether the print
     * succeeded or failed.
     */
    private AtomicBoolean printingFinished = new AtomicBoolean(false);

    private SunmiPrinterService sunmiPrinterService;

    public CheckPrinter(SunmiPrinterService sunmiPrinterService) {
        this.sunmiPrinterService = sunmiPrinterService;

    }

    @Override
    public void open() {

    }

    @Override
    public void close() {

    }

    @Override
    public void print(Context context, String text) throws PrintException {
        printingFinished.set(false);
        // A RemoteException from any of the three calls becomes ERROR_PRINTER_IS_BROKEN; calls
        // made before the failure are not undone.
        try {
            sunmiPrinterService.i(true);
            sunmiPrinterService.a(text, "", 23, innerResultCallbcak);
            sunmiPrinterService.a(true, innerResultCallbcak);
        } catch (RemoteException e) {
            Logger.instance().e(TAG, "Error print: " + Log.getStackTraceString(e));
            throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
        }
    }

    @Override
    public boolean isPaperMissing() {
        try {
            // The call's result is discarded, and the method returns false whether the call
            // succeeds or throws.
            sunmiPrinterService.O2();
        } catch (RemoteException e) {
            Logger.instance().e(TAG, "Error isPaperMissing: " + Log.getStackTraceString(e));
        }
        return false;
    }


    private enum State {
        NORMAL, BOLD, IMAGE
    }


    /**
     * Each method sets printingFinished, so true means only that the service answered;
     * onRaiseException is the only path logged as an error.
     */
    private final InnerResultCallback innerResultCallbcak = new InnerResultCallback() {
        @Override
        public void onPrintResult(int code, String msg) {
            Logger.instance().d(TAG, "code:" + code + ",msg:" + msg);
            printingFinished.set(true);
        }

        @Override
        public void onRaiseException(int code, String msg) {
            Logger.instance().e(TAG, "code:" + code + ",msg:" + msg);
            printingFinished.set(true);
        }

        @Override
        public void onReturnString(String result) {
            Logger.instance().d(TAG, "result:" + result);
            printingFinished.set(true);
        }

        @Override
        public void onRunResult(final boolean isSuccess) {
            Logger.instance().d(TAG, "isSuccess:" + isSuccess);
            printingFinished.set(true);
        }
    };


}
