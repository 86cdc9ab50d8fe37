/*
 * Prints receipt text on the terminal's built-in printer through the SDK print provider, which is
 * initialised when the object is built. print turns each CRLF-separated line into a text or bitmap
 * entry according to its first character. It then starts the job on a background thread and polls
 * shared atomic flags until that thread reports completion or a timeout derived from the line
 * count expires. Result codes from the job are stored in the flags and mapped to printer
 * exceptions after it finishes.
 */
package com.torrovik.cardterminal.hal.i9100;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;
import com.torrovik.cardterminal.hal.utils.BitmapUtils;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.selderix.sdk.print.PrinterProviderImpl;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CheckPrinter implements BaseCheckPrinter {
    private static final String TAG = CheckPrinter.class.getName();

    private PrinterProviderImpl mPrintManager = null;
    /**
     * Written by the print thread and read by the polling caller, hence atomic; print resets all
     * four before each job.
     */
    private final AtomicBoolean printingFinished = new AtomicBoolean(false);
    private final AtomicBoolean overheat         = new AtomicBoolean(false);
    private final AtomicBoolean noPaper          = new AtomicBoolean(false);
    private final AtomicBoolean otherError       = new AtomicBoolean(false);

    private static final int MAX_LINES = 128;

    /**
     * Per-line allowance added to the fixed base when computing how long print waits for the job.
     */
    private final int ONE_LINE_PRINT_TIME = 150; //ms
    private final int PRINT_CHECK_DEFAULT_TIMEOUT = 10000;

    private final String FONT_PATH = "droid_sans_mono_fixed.ttf";
    /**
     * Font file location passed with every text line; initFont moves the file there from the app's
     * conffiles directory if it is missing.
     */
    private String FULL_FONT_PATH =  FilesUtils.getExternalStorageDirectory() + "/" + FONT_PATH;
    private static final int TEXT_SIZE = 20;

    /**
     * Package-private; the provider is initialised right away via open, before any print.
     */
    CheckPrinter(Context context){
        mPrintManager = PrinterProviderImpl.getInstance(context);
        open();
    }

    /**
     * Does nothing when the font is already present; a missing source or failed move is only
     * logged, and printing continues.
     */
    private void initFont(Context context) {
        File file = new File(FULL_FONT_PATH);
        if (file.exists()){
            //already in place
            return;
        }
        File sourceFile = FilesUtils.getFile(context, "conffiles", FONT_PATH);
        if (!sourceFile.exists()) {
            Logger.instance().e(TAG,"Font file not found in confFiles");
            return;
        }
        try {
            FilesUtils.moveFile(sourceFile, FilesUtils.getExternalStorageDirectory());
        } catch (IOException e) {
            Logger.instance().e(TAG,"Failed to copy font to external directory" + Log.getStackTraceString(e));
        }
    }


    /**
     * Every text line is left-aligned with line height 1 and the shared font; only size and
     * boldness vary.
     */
    private void addTextLine(String text, int fontSize, boolean fontBold){
        Bundle bundle = new Bundle();
        bundle.putInt("fontSize", fontSize);
        bundle.putBoolean("fontBold", fontBold);
        bundle.putInt("lineHeight", 1);
        bundle.putInt("align", 0);
        bundle.putString("fontName", FULL_FONT_PATH);
        mPrintManager.addText(bundle, text);
    }

    private void addImageLine(Bitmap bitmap){
        mPrintManager.addBitmap(bitmap, 0);
    }

    @Override
    public void print(Context context, String text) throws PrintException {
        try {
            // A failure to set the gray level is only logged; printing goes on.
            mPrintManager.setGray(6);
        } catch (Exception e) {
            Logger.instance().e(TAG, "Initialization of PrintManager failed with an error." + Log.getStackTraceString(e));
        }

        initFont(context);
        printingFinished.set(false);
        overheat.set(false);
        noPaper.set(false);
        otherError.set(false);

        // The -1 limit keeps trailing empty strings, so blank lines at the end of the text still
        // print as empty lines.
        List<String> strList = Arrays.asList(text.split("\r\n", -1));

        if (strList.isEmpty())
            return;

        for (String str: strList) {
            // Empty lines still print, and are handled first because charAt(0) would fail on them.
            if (str.isEmpty()){
                addTextLine(str, TEXT_SIZE, false);
                continue;
            }
            // Lines starting with '!', '#' or '&' print in bold with the marker removed; unmarked
            // lines print plain.
            if (str.charAt(0) == '!'){
                addTextLine(str.substring(1), TEXT_SIZE, true);
                continue;
            }
            if (str.charAt(0) == '#'){
                addTextLine(str.substring(1), TEXT_SIZE, true);
                continue;
            }
            if (str.charAt(0) == '&'){
                str = str.substring(1); //crop first
                addTextLine(str, TEXT_SIZE, true);
                continue;
            }
            if (str.charAt(0) == '~') {
                //file names: e.g. ~some_file_name.png~
                String fileName = str.substring(1); //crop first
                // Every '~' is removed, not just the closing one, so ~logo.png~ becomes logo.png;
                // a file absent from conffiles is silently skipped.
                fileName = fileName.replace("~", "");
                fileName = fileName.trim();

                String imagePath = context.getFilesDir().getAbsolutePath() + "/conffiles/" + fileName;

                File file = new File(imagePath);
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                    addImageLine(bitmap);
                }
                continue;
            }
            if (str.charAt(0) == '$'){
                // Same handling as image files, but the rest is Base64 image data; a string that
                // does not decode to a bitmap is skipped.
                String imageBase64 = str.substring(1); //crop first
                imageBase64 = imageBase64.replace("$", "");
                imageBase64 = imageBase64.trim();

                Bitmap bitmap = BitmapUtils.initFromBase64(imageBase64);
                if (bitmap != null){
                    addImageLine(bitmap);
                }
                continue;
            }
            addTextLine(str, TEXT_SIZE, false);
        }

        new Thread(() -> {
            try {
                Logger.instance().d(TAG, "Start printing:");
                // 244 marks missing paper and 243 overheating; any other non-zero code is a
                // general error. An exception is only logged and sets no error flag.
                int ret = mPrintManager.startPrint();
                if (ret == 244) {
                    noPaper.set(true);
                } else if (ret == 243) {
                    overheat.set(true);
                } else if (ret != 0) {
                    otherError.set(true);
                }
                Logger.instance().d(TAG, "End printing, result:" + ret);
            } catch (Exception e) {
                Logger.instance().d(TAG, "Get error while printing:" + Log.getStackTraceString(e));
            } finally {
                // Set in finally so the polling loop ends however the job finishes.
                printingFinished.set(true);
            }
        }).start();

        int printTimeOut = PRINT_CHECK_DEFAULT_TIMEOUT;

        int time = 0;
        while (!printingFinished.get()) {
            try {
                // The wait grows with the line count: 20 lines allow up to 20*150 + 10000 = 13000
                // ms, checked every 50 ms. On timeout the exception is thrown while the print
                // thread keeps running.
                if (time >= strList.size()*ONE_LINE_PRINT_TIME + printTimeOut){
                    Logger.instance().d(TAG, "Timeout is reached while do print. Abort printing");
                    throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
                }
                Thread.sleep(50);
                time += 50;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // Flags are checked paper, then overheat, then other error; one job sets at most one of
        // them.
        if (noPaper.get()) {
            throw new PrintException(PrinterErrors.ERROR_PRN_PAPEROUT);
        }

        if (overheat.get()) {
            throw new PrintException(PrinterErrors.ERROR_PRN_OVERHEAT);
        }

        if (otherError.get()) {
            throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
        }
    }

    @Override
    public boolean isPaperMissing() {
        // Only the five listed status values report missing paper; any other value gives false.
        int status = mPrintManager.getStatus();
        switch (status){
            case 224:
            case 252:
            case 251:
                return true;
            case 238:
                return true;
            case 240:
                return true;
        }
        return false;
    }

    @Override
    public void open() {
        mPrintManager.initPrint();
    }

    @Override
    public void close(){
        mPrintManager.close();
    }

}
