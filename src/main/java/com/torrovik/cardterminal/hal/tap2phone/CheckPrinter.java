/*
 * A printer with no effect: it reports that paper is present, and open, close and print do nothing
 * and never throw.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import android.content.Context;

import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;

public class CheckPrinter implements BaseCheckPrinter {
    @Override
    public boolean isPaperMissing() {
        return false;
    }

    @Override
    public void open() {

    }

    @Override
    public void close() {

    }

    @Override
    public void print(Context context, String bitmapPath) throws PrintException {

    }
}
