/*
 * Each print call builds a fresh PrintJobBuilder on the shared PrinterService. addLine then
 * appends one text format or image for each CRLF-separated line, and the job is submitted once
 * with printBundle, whose returned state flags become PrintException. open and close only flip the
 * volatile stopped flag; while it is set, print returns at once without printing or throwing.
 * isPaperMissing asks for the state through its own builder and reports false when no state comes
 * back.
 */
package com.torrovik.cardterminal.hal.k10;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.pos.sdk.printer.PrintJobBuilder;
import com.pos.sdk.printer.PrinterService;
import com.pos.sdk.printer.PrinterState;
import com.pos.sdk.printer.param.TextFormat;
import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;
import com.torrovik.utils.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Prints a receipt given as CRLF-separated lines through one print job of the K10's printer
 * service. A line's leading marker sets its look: '!' bold at 28, '#' bold at 48, '&' inverted,
 * '~' the image file of that name under conffiles, '$' a base64 image.
 */
public class CheckPrinter implements BaseCheckPrinter {
    private static final String TAG = CheckPrinter.class.getSimpleName();

    private final PrinterService printer;
    /**
     * Volatile so that a close from another thread is seen by the next print; it starts false, so
     * print works before any open.
     */
    private volatile boolean stopped;

    public CheckPrinter(PrinterService printer) {
        this.printer = printer;
    }

    @Override
    public void open() {
        stopped = false;
    }

    @Override
    public void close() {
        stopped = true;
    }

    @Override
    public boolean isPaperMissing() {
        PrinterState state = new PrintJobBuilder(printer).getPrinterState();
        return state != null && (state.getStateCode() & PrinterState.STATE_PAPER_OUT) != 0;
    }

    @Override
    public void print(Context context, String text) throws PrintException {
        if (stopped) {
            return;
        }
        PrintJobBuilder job = new PrintJobBuilder(printer);
        // The limit of -1 keeps trailing empty strings: "A\r\nB\r\n" yields A, B and an empty
        // string, so the job gets a third, empty text entry.
        for (String line : text.split("\r\n", -1)) {
            addLine(job, line, context);
        }
        Logger.instance().i(TAG, "print = " + text);
        PrinterState state = job.printBundle(new Bundle());
        // A null state counts as a broken printer, and the error bit is checked first, so when it
        // is set together with paper-out or overheat only ERROR_PRINTER_IS_BROKEN is thrown.
        if (state == null || (state.getStateCode() & PrinterState.STATE_ERROR) != 0) {
            throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
        }
        if ((state.getStateCode() & PrinterState.STATE_PAPER_OUT) != 0) {
            throw new PrintException(PrinterErrors.ERROR_PRN_PAPEROUT);
        }
        if ((state.getStateCode() & PrinterState.STATE_OVERHEAT) != 0) {
            throw new PrintException(PrinterErrors.ERROR_PRN_OVERHEAT);
        }
    }

    private void addLine(PrintJobBuilder job, String line, Context context) {
        TextFormat format = new TextFormat();
        if (line.startsWith("!")) {
            format.setLineHeight(28);
            format.setBold(true);
            line = line.substring(1);
        } else if (line.startsWith("#")) {
            format.setLineHeight(48);
            format.setBold(true);
            line = line.substring(1);
        } else if (line.startsWith("&")) {
            format.setInverted(true);
            line = line.substring(1);
        } else if (line.startsWith("~")) {
            // Any further '~' characters are removed and the name is trimmed; a file that cannot
            // be read is only logged, and the line adds nothing to the job.
            File image = new File(context.getFilesDir(), "conffiles/" + line.substring(1).replace("~", "").trim());
            try {
                job.addImageBytes(Files.readAllBytes(image.toPath()));
            } catch (IOException e) {
                Logger.instance().e(TAG, "no image " + image);
            }
            return;
        } else if (line.startsWith("$")) {
            // Other '$' characters are removed before decoding; text that Base64.decode cannot
            // read ends print with its IllegalArgumentException, not a PrintException.
            job.addImageBytes(Base64.decode(line.substring(1).replace("$", "").trim(), Base64.DEFAULT));
            return;
        }
        format.setText(line);
        job.addTextFormat(format);
    }
}
