/*
 * Prints receipts through the basewin PrinterBinder. print splits the body on CRLF into chunks of
 * at most 128 lines, and each chunk runs prepare, handleLines, beginPrint and waitPrinter in that
 * order. prepare resets the settings and status flags, handleLines queues each line as a text or
 * image print line, and beginPrint starts the job with PrinterListener as its callback. The
 * calling thread then polls until the listener marks the job finished. The four AtomicBoolean
 * flags are the only channel between the listener and the waiting thread, and waitPrinter turns
 * them into a PrintException.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;
import com.torrovik.cardterminal.hal.utils.BitmapUtils;
import com.torrovik.utils.logger.Logger;
import com.basewin.aidl.OnPrinterListener;
import com.basewin.models.BitmapPrintLine;
import com.basewin.models.TextPrintLine;
import com.basewin.services.PrinterBinder;
import com.basewin.services.ServiceManager;
import com.google.common.collect.Lists;
import com.pos.sdk.printer.PosPrinter;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CheckPrinter implements BaseCheckPrinter {

    private static final String TAG = CheckPrinter.class.getName();

    /**
     * Upper bound on lines per print job; print cuts longer bodies into chunks of this size, so
     * 300 lines print as jobs of 128, 128 and 44.
     */
    private static final int MAX_LINES = 128;

    /**
     * Milliseconds of wait added per line on top of PRINT_CHECK_DEFAULT_TIMEOUT, so a full
     * 128-line chunk may wait 10000 + 128 × 150 = 29200 ms.
     */
    private final int ONE_LINE_PRINT_TIME = 150;
    private final int PRINT_CHECK_DEFAULT_TIMEOUT = 10000;

    /**
     * Font size for every text line; the line kinds differ only by bold and invert, not by size.
     */
    private static final int TEXT_SIZE = 20;

    /**
     * Job outcome flags: prepare clears them, the listener sets them and waitPrinter reads them.
     * printingFinished ends the wait, and the other three choose the exception.
     */
    private final AtomicBoolean printingFinished = new AtomicBoolean(false);
    private final AtomicBoolean overheat = new AtomicBoolean(false);
    private final AtomicBoolean noPaper = new AtomicBoolean(false);
    private final AtomicBoolean failed = new AtomicBoolean(false);

    /**
     * Obtained in the constructor and used by prepare, beginPrint, addImageLine and
     * isPaperMissing.
     */
    private PrinterBinder printerBinder;
    private final PrinterListener printer_callback = new PrinterListener();

    /**
     * Releases any printer handle held by the service before acquiring a fresh one; both steps
     * only log on failure, so construction does not throw from them.
     */
    CheckPrinter() {

        try {
            ServiceManager.getInstence().releasePrinter();
        } catch (Exception e) {
            Logger.instance().e(TAG, "Release PrintBuilder failed with an error.");
        }

        try {
            printerBinder = ServiceManager.getInstence().getPrinter();
        } catch (Exception e) {
            Logger.instance().e(TAG, "Initialization of PrintBuilder failed with an error.");
        }
    }

    /**
     * Runs one complete job for a chunk. The steps must stay in this order, since prepare clears
     * the queue and the flags that handleLines and the listener then fill. lines.size() also
     * counts empty lines that are skipped, so they still extend the timeout.
     */
    private void printLines(Context context, List<String> lines) throws PrintException {
        prepare();
        handleLines(context, lines);
        beginPrint();
        waitPrinter(lines.size());
    }

    /**
     * The first character selects the line kind and is stripped: '!' and '#' give bold text, '&'
     * gives bold inverted text, '~' gives an image from a file and '$' gives a base64 image. Any
     * other line prints unchanged as plain text, and null or empty lines are skipped.
     */
    private void handleLines(Context context, List<String> lines) {
        for (String line : lines) {
            if (line == null || line.isEmpty()) continue;

            if (line.charAt(0) == '!') {
                addTextLine(line.substring(1), TEXT_SIZE, true, false);
            } else if (line.charAt(0) == '#') {
                addTextLine(line.substring(1), TEXT_SIZE, true, false);
            } else if (line.charAt(0) == '&') {
                addTextLine(line.substring(1), TEXT_SIZE, true, true);
            } else if (line.charAt(0) == '~') {
                // Every '~' is removed, not just the leading marker, so '~logo.bmp~' resolves to
                // logo.bmp under filesDir/conffiles; a missing file is skipped without logging.
                String imgPath = line.substring(1).replace("~", "").trim();
                imgPath = context.getFilesDir().getAbsolutePath() + "/conffiles/" + imgPath;
                File f = new File(imgPath);
                if (f.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
                    addImageLine(bitmap);
                }
            } else if (line.charAt(0) == '$') {
                // All '$' characters are stripped, as with '~' for files, and data that decodes to
                // a null bitmap is skipped silently.
                String base64 = line.substring(1).replace("$", "").trim();
                Bitmap bmp = BitmapUtils.initFromBase64(base64);
                if (bmp != null) {
                    addImageLine(bmp);
                }
            } else {
                addTextLine(line, TEXT_SIZE, false, false);
            }
        }
    }

    /**
     * Clearing the flags first keeps a finished or failed previous chunk from ending this wait at
     * once. cleanCache sits outside the try, so its failure propagates, while failures in
     * typesetting, font or line-space settings are only logged and printing goes on.
     */
    private void prepare() throws PrintException {
        printingFinished.set(false);
        overheat.set(false);
        noPaper.set(false);
        failed.set(false);

        printerBinder.cleanCache();
        try {
            printerBinder.setPrintTypesettingType(2);
            printerBinder.setPrintFont("DroidSansMono.ttf");
            PosPrinter.Parameters parameters = printerBinder.getParameters();
            parameters.setLineSpace(2);
            printerBinder.setParameters(parameters);
        } catch (Exception e) {
            Logger.instance().w(TAG, "FAILED to set printing settings: " + e.toString());
        }
    }

    /**
     * Any exception from starting the job is reported as ERROR_PRINTER_IS_BROKEN, so waitPrinter
     * is never reached for that chunk.
     */
    private void beginPrint() throws PrintException {
        try {
            printerBinder.beginPrint(printer_callback);
        } catch (Exception e) {
            Logger.instance().e(TAG, "print error " + Log.getStackTraceString(e));
            throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
        }
    }

    /**
     * Polls every 50 ms against a budget of 10000 ms plus 150 ms per line; for example, 20 lines
     * allow 13000 ms, or 260 polls. A timeout and an interruption both throw
     * ERROR_PRINTER_IS_BROKEN, and an interruption restores the interrupt flag first.
     */
    private void waitPrinter(int lines) throws PrintException {
        int timeout = PRINT_CHECK_DEFAULT_TIMEOUT;
        int spentTime = 0;
        while (!printingFinished.get()) {
            if (spentTime < timeout + lines * ONE_LINE_PRINT_TIME) {
                try {
                    Thread.sleep(50);
                    spentTime += 50;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
                }
            } else {
                Logger.instance().d(TAG, "Timeout is reached while do print. Abort printing");
                throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
            }
        }
        // Once the job has ended, paper-out takes precedence over overheat, then over any other
        // error; a clean onFinish throws nothing.
        if (noPaper.get()) {
            throw new PrintException(PrinterErrors.ERROR_PRN_PAPEROUT);
        } else if (overheat.get()) {
            throw new PrintException(PrinterErrors.ERROR_PRN_OVERHEAT);
        } else if (failed.get()) {
            throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
        }
    }

    /**
     * Builds a black-and-white copy by thresholding the integer average of red, green and blue at
     * 210. For example, (200, 220, 230) averages 216 and turns white, while (210, 210, 200)
     * averages 206 and turns black. Pixels are only read from the input bitmap.
     */
    private static Bitmap switchColor(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        Bitmap monochrome = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Matrix localMatrix = new Matrix();
        Canvas localCanvas = new Canvas(monochrome);
        Paint localPaint = new Paint();
        localCanvas.drawBitmap(bitmap, localMatrix, localPaint);
        // Walks column by column; the outer loop has no condition and returns once i reaches
        // width.
        for (int i = 0; ; i++) {
            if (i >= width) {
                return monochrome;
            }
            for (int j = 0; j < height; j++) {
                int pix = bitmap.getPixel(i, j);
                int r = Color.red(pix);
                int g = Color.green(pix);
                int b = Color.blue(pix);
                int a = Color.alpha(pix);
                int comp = (r + g + b) / 3;
                if (comp >= 210) {
                    monochrome.setPixel(i, j, Color.rgb(255, 255, 255));
                } else {
                    monochrome.setPixel(i, j, Color.rgb(0, 0, 0));
                }
            }
        }
    }

    /**
     * The bitmap is thresholded before it is queued. Any exception, including the one raised when
     * decodeFile returned null, is logged and the line is dropped without failing the job.
     */
    private void addImageLine(Bitmap bmpPrint) {
        try {
            BitmapPrintLine bitmapPrintLine = new BitmapPrintLine();
            bitmapPrintLine.setType(1);
            bitmapPrintLine.setPosition(1);
            bitmapPrintLine.setBitmap(switchColor(bmpPrint));
            printerBinder.addPrintLine(bitmapPrintLine);
        } catch (Exception e) {
            Logger.instance().w(TAG, "add IMAGE print line exception " + Log.getStackTraceString(e));
        }
    }

    /**
     * Queues one text line on the printer fetched from ServiceManager; a failure is logged and
     * only that line is dropped, so the rest of the job still prints.
     */
    private void addTextLine(String text, int textSize, boolean isBold, boolean isInverted) {
        try {
            TextPrintLine textPrintLine = new TextPrintLine();
            textPrintLine.setType(0);
            textPrintLine.setPosition(0);
            textPrintLine.setSize(textSize);
            textPrintLine.setBold(isBold);
            textPrintLine.setContent(text);
            textPrintLine.setInvert(isInverted);
            ServiceManager.getInstence().getPrinter().addPrintLine(textPrintLine);
        } catch (Exception e) {
            Logger.instance().w(TAG, "add TEXT print line exception " + Log.getStackTraceString(e));
        }
    }

    /**
     * Callback handed to beginPrint; it only writes the shared flags, and waitPrinter reacts to
     * them.
     */
    class PrinterListener implements OnPrinterListener {

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
            // Marks a successful end; the error flags stay false, as prepare left them.
            printingFinished.set(true);
        }

        /**
         * Any error ends the wait. -40003 and -40002 are overheat and paper-out; any other code
         * is a broken printer.
         */
        @Override
        public void onError(int error_code, String msg) {
            printingFinished.set(true);
            switch (error_code) {
                case -40003: //printer is overheat
                    overheat.set(true);
                    break;
                case -40002:  //printer is out of paper
                    noPaper.set(true);
                    break;
                default:
                    failed.set(true);
                    break;
            }
        }
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }

    /**
     * Queries the sensor twice and returns only the second reading; a first "no paper" answer just
     * adds a 500 ms pause before the second query.
     */
    @Override
    public boolean isPaperMissing() {
        boolean result = !printerBinder.queryIfHavePaper();
        if (result) {
            // give the sensor a moment before checking again
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
        result = !printerBinder.queryIfHavePaper();
        return result;
    }

    /**
     * Splitting with limit -1 keeps trailing empty lines. Chunks print one after another, and an
     * exception in one chunk stops the remaining chunks. A null body throws NullPointerException
     * at split.
     */
    @Override
    public void print(Context context, String htmlBody) throws PrintException {
        List<String> lines = Arrays.asList(htmlBody.split("\r\n", -1));

        if (!lines.isEmpty()) {
            List<List<String>> result = Lists.partition(lines, MAX_LINES);
            for (List<String> l : result) {
                printLines(context, l);
            }
        }
    }
}
