/*
 * Prints receipts on a vector printer service from CRLF-separated text, where a leading character
 * marks a line as bold, as an image file or as a base64 image. print splits the content, and
 * fillPrinter turns the lines into text blocks and images queued on the printer. initPrinter then
 * sets the font and paper options, and startPrint runs the job. A listener stores the outcome in
 * printingFinished and a result code, which print polls from the calling thread and maps to
 * PrintException errors. open and close do nothing, so print needs no earlier call.
 */
package com.torrovik.cardterminal.hal.dx8000;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;
import com.torrovik.cardterminal.hal.utils.BitmapUtils;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.usdk.apiservice.aidl.vectorprinter.OnPrintListener;
import com.usdk.apiservice.aidl.vectorprinter.UVectorPrinter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CheckPrinter implements BaseCheckPrinter {


    /**
     * A new block starts whenever the state changes between lines. BOLD comes from a '!', '#' or
     * '&' prefix and IMAGE from '~' or '$', but addBlocks sends every block with the same text
     * settings.
     */
    private enum State {
        NORMAL,
        BOLD,
        IMAGE
    }

    /**
     * Queued blocks are sent to the printer after this many lines, and again at the last line of
     * the content.
     */
    private static final int MAX_LINES = 128;

    private final String TAG                    = CheckPrinter.class.getCanonicalName();
    private final Logger logger;
    /**
     * Every call on this remote service can throw RemoteException.
     */
    private final UVectorPrinter            printer;
    /**
     * Listener callbacks set this to true. It is reset to false when blocks are sent and before a
     * job starts, and print() polls it to wait for the job.
     */
    private final AtomicBoolean             printingFinished    = new AtomicBoolean(false);

    public CheckPrinter(UVectorPrinter printer)
    {
        this.printer    = printer;
        logger = Logger.instance();
    }

    /**
     * Moves cour.ttf from the conffiles files into external storage and gives the printer the
     * moved copy's path as its custom typeface. A RemoteException or IOException thrown here
     * reaches print, which reports a broken printer.
     */
    private void initPrinter(Context context) throws RemoteException, IOException {
        Bundle bundle = new Bundle();
        bundle.putString("customTypefacePath",
                FilesUtils.moveFile(
                        FilesUtils.getFile(context, "conffiles", "cour.ttf"),
                        FilesUtils.getExternalStorageDirectory()
                ).getAbsolutePath()
        );

        bundle.putFloat("letterSpacing", 0);
        bundle.putBoolean("autoCutPaper", true);
        printer.init(bundle);
    }

    /**
     * Groups lines into blocks of the same state, padding text to 32 columns. Text queued before
     * an image is sent with addText ahead of it, so images keep their place among the text.
     */
    private void fillPrinter(List<String> lines, Context context)
    {
        try
        {
            // prevState starts as NORMAL, so a NORMAL first line opens no block through the state
            // check and relies on the empty-list check further down.
            State                 state           = State.NORMAL;
            State                 prevState       = state;
            StringBuilder         printerLine;
            int                   currentLine     = 0;
            int                   lineCount       = 0;
            List<Pair<State, StringBuilder>> list = new ArrayList<>();
            for (String line : lines)
            {
                // Each line starts as NORMAL, and only its own prefixes can change that.
                state           = State.NORMAL;
                currentLine++;
                String imagePath = "";
                if (!line.isEmpty())
                {
                    // The prefixes are tested in this order and each one strips a single
                    // character, so "!#Total" becomes bold "Total". A bold prefix may also come
                    // before '~' or '$'.
                    if (line.charAt(0) == '!')
                    {
                        line = line.substring(1);
                        state = State.BOLD;
                    }
                    if (!line.isEmpty() && line.charAt(0) == '#')
                    {
                        line = line.substring(1);
                        state = State.BOLD;
                    }
                    if (!line.isEmpty() && line.charAt(0) == '&')
                    {
                        line = line.substring(1);
                        state = State.BOLD;
                    }
                    if (!line.isEmpty() && line.charAt(0) == '~')
                    {
                        // Everything after the first '~', with further tildes removed and the
                        // result trimmed, names a file in the conffiles folder of the app's files
                        // directory; for example "~logo.bmp~" reads <files>/conffiles/logo.bmp.
                        line = line.substring(1).replace("~", "").trim();
                        imagePath = context.getFilesDir().getAbsolutePath() + "/conffiles/" + line;
                        line = "";
                        state = State.IMAGE;
                        if (new File(imagePath).exists())
                        {
                            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                            // Text queued so far is sent before the image, so the image prints
                            // between the lines that surround it in the content.
                            addBlocks(list);
                            printer.addImage(null, bitmap);
                        }
                        else
                        {
                            // A missing file leaves the line as IMAGE with no text and no image
                            // added.
                            imagePath = null;
                        }
                    }
                    // This branch is reached only when no '~' matched, because the image branch
                    // empties line. The rest of the line, with '$' removed and trimmed, is decoded
                    // as a base64 bitmap.
                    if (!line.isEmpty() && line.charAt(0) == '$')
                    {
                        line = line.substring(1).replace("$", "").trim();
                        Bitmap bitmap = BitmapUtils.initFromBase64(line);
                        line = "";
                        state = State.IMAGE;
                        if (bitmap != null)
                        {
                            addBlocks(list);
                            printer.addImage(null, bitmap);
                        }
                        else
                        {
                            imagePath = null;
                        }
                    }
                }
                // A shown image or a change of state opens a new block, so text never joins the
                // block of an earlier image line.
                if (state == State.IMAGE && imagePath != null)
                {
                    list.add(new Pair<>(state, new StringBuilder()));
                }
                else if (state != prevState)
                {
                    list.add(new Pair<>(state, new StringBuilder()));
                }
                if (list.size() == 0)
                {
                    list.add(new Pair<>(state, new StringBuilder()));
                }
                // Image lines add no text to their block.
                if (state != State.IMAGE)
                {
                    printerLine = list.get(list.size() - 1).second;
                    printerLine.append(line);
                    // Lines shorter than 32 characters are padded to 32, and every line ends with
                    // a newline. For example, "ABC" gets 29 spaces and "\n".
                    if (line.length() < 32)
                    {
                        printerLine.append(getSpaces(line));
                    }
                    printerLine.append("\n");
                }
                lineCount++;
                if ((lineCount == MAX_LINES) || (lineCount < MAX_LINES && currentLine == lines.size()))
                {
                    addBlocks(list);
                    lineCount = 0;
                    printingFinished.set(false);
                }
                prevState = state;
            }
        }
        catch (RemoteException re)
        {
            logger.e(TAG, Log.getStackTraceString(re));
        }
    }

    /**
     * Returns 32 minus the line length in spaces, and an empty builder when the line is already 32
     * characters or longer.
     */
    private StringBuilder getSpaces(String line)
    {
        StringBuilder builder = new StringBuilder();
        for (int i = line.length(); i < 32; ++i)
        {
            builder.append(" ");
        }
        return builder;
    }

    /**
     * Sends each pending block as one addText call with fixed alignment, size and horizontal
     * scale, whatever the block's state. It then empties the list so that no block is sent twice.
     */
    private void addBlocks(List<Pair<State, StringBuilder>> list) throws RemoteException
    {
        for (Pair<State, StringBuilder> pair : list)
        {
            Bundle bundle = new Bundle();
            bundle.putInt("alignment", 1);
            bundle.putInt("textSize", 3);
            bundle.putInt("fontSize", 20);
            bundle.putFloat("scaleX", 1.02f);
            printer.addText(bundle, pair.second.toString());
        }
        list.clear();
    }

    @Override
    public void open()
    {
    }

    @Override
    public void close()
    {
    }

    /**
     * Queues the content, initialises the printer, starts the job and blocks until the listener
     * reports. Paper-out and overheat codes map to their own errors, and other error codes report
     * a broken printer.
     */
    @Override
    public void print(Context context, String content) throws PrintException
    {
        try
        {
            // The -1 limit keeps trailing empty strings, so "A\r\nB\r\n" gives three lines and the
            // last one prints as a padded blank line. content must not be null.
            List<String>  lines = Arrays.asList(content.split("\r\n", -1));
            fillPrinter(lines, context);
            AtomicInteger printResult = new AtomicInteger();
            // The printer is initialised only after fillPrinter has queued the content.
            initPrinter(context);
            // Cleared just before startPrint, so only this job's listener callbacks can end the
            // wait below.
            printingFinished.set(false);
            printer.startPrint(
                    new OnPrintListener.Stub()
                    {
                        @Override
                        public void onStart() throws RemoteException
                        {

                        }

                        @Override
                        public void onFinish() throws RemoteException
                        {
                            printingFinished.set(true);
                            printResult.set(0);
                        }

                        @Override
                        public void onError(int i, String s) throws RemoteException
                        {
                            printingFinished.set(true);
                            // The service's error code is kept for the mapping once polling ends.
                            printResult.set(i);
                        }
                    }
            );
            // Polling continues until onFinish or onError, and stops with an error if the thread
            // is interrupted or the printer service dies.
            while(!printingFinished.get())
            {
                // A dead service binder would never call the listener, so this check ends the wait
                // instead of looping forever.
                if (!printer.asBinder().isBinderAlive())
                {
                    throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
                }
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    // Restores the interrupt status that catching InterruptedException cleared, so
                    // callers can still see it.
                    Thread.currentThread().interrupt();
                    throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
                }
            }
            // Codes 240 and 244 map to paper out, the same codes isPaperMissing checks, and 243
            // maps to overheating. Any other non-zero code means a broken printer.
            if (printResult.get() == 240 || printResult.get() == 244)
            {
                throw new PrintException(PrinterErrors.ERROR_PRN_PAPEROUT);
            }
            else if (printResult.get() == 243)
            {
                throw new PrintException(PrinterErrors.ERROR_PRN_OVERHEAT);
            }
            else if (printResult.get() != 0)
            {
                throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
            }
        }
        catch(RemoteException | IOException e) {
            throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
        }
    }

    @Override
    public boolean isPaperMissing()
    {
        try
        {
            // A RemoteException is logged and answered with false, so a lost service reads as
            // paper present.
            int status = printer.getStatus();
            return (status == 240 || status == 244);
        }
        catch (RemoteException e)
        {
            logger.e(TAG, "IsPaperMissing exception " + Log.getStackTraceString(e));
        }
        return false;
    }

}
