/*
 * Receipt printer: open and close it, check for paper, and print text; printing can throw
 * PrintException.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;

import com.torrovik.cardterminal.hal.exception.printer.PrintException;

public interface BaseCheckPrinter {
    void open();

    void close();

    boolean isPaperMissing();

    void print(Context context, String text) throws PrintException;
}
