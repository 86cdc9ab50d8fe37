package com.selderix.sdk.print;

import android.content.Context;
import android.device.PrinterManager;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.selderix.file.logfile;

/**
 * The thermal printer: a receipt is queued line by line (text with its format, or a bitmap) and
 * printed by startPrint. Status codes are the printer's (0 ready).
 */
public class PrinterProviderImpl {
    private static final String TAG = "PrinterProviderImpl";
    private static final int DEFAULT_FONT_SIZE = 24;

    public static PrinterProviderImpl mPrinterProvider = null;

    private PrinterManager mPrinter;

    public static PrinterProviderImpl getInstance(Context context) {
        if (mPrinterProvider == null) {
            mPrinterProvider = new PrinterProviderImpl();
        }
        return mPrinterProvider;
    }

    /** Opens the printer with an empty page. */
    public int initPrint() {
        if (mPrinter == null) {
            mPrinter = new PrinterManager();
        }
        int ret = mPrinter.open();
        logfile.printLog(TAG + "===initPrint: " + ret);
        return ret;
    }

    public int setGray(int level) {
        return mPrinter.setGrayLevel(level);
    }

    /** format: fontSize, fontBold, align (0 left, 1 centre, 2 right). */
    public int addText(Bundle format, String text) {
        int fontSize = format.getInt("fontSize", DEFAULT_FONT_SIZE);
        boolean bold = format.getBoolean("fontBold", false);
        int align = format.getInt("align", 0);
        return mPrinter.addText(text, fontSize, bold, align);
    }

    public int addBitmap(Bitmap bitmap, int offset) {
        return mPrinter.addBitmap(bitmap, offset);
    }

    /** Prints the queued lines; 0, or the printer's error (244 out of paper). */
    public int startPrint() {
        int ret = mPrinter.printPage();
        logfile.printLog(TAG + "===startPrint: " + ret);
        return ret;
    }

    public int getStatus() {
        return mPrinter.getStatus();
    }

    public int close() {
        return mPrinter.close();
    }
}
