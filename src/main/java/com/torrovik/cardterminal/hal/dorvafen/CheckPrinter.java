package com.torrovik.cardterminal.hal.dorvafen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;
import com.torrovik.cardterminal.hal.utils.BitmapUtils;
import com.torrovik.utils.logger.Logger;
import com.dorvafen.yapi.device.printer.c_2;
import com.dorvafen.yapi.device.printer.d_2;
import com.dorvafen.yapi.device.printer.e_2;
import com.dorvafen.yapi.device.printer.f_2;
import com.sdk.common.logics.common.staterouter.StateRouter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Prints through a queue. print enqueues the job and, if nothing is printing, drains the queue
 * synchronously on the calling thread.
 */
public class CheckPrinter implements BaseCheckPrinter
{
    private static final String TAG = CheckPrinter.class.getName();
    private d_2 printer;
    private f_2 printerStatus;

    private final Queue<String> printQueue = new LinkedList<>();

    private boolean isPrinting = false;

    public static final int FONT_SIZE = 20;
    private static final int PRINT_TIMEOUT_SECONDS = 60;
    Bundle config = new Bundle();

    /**
     * Matched by substring, so any model name containing "H9PRO" counts.
     */
    private static final String[] modelsWithPrinter =  { "H9PRO" };

    private boolean currentModelHasPrinter = false;

    /**
     * If obtaining either printer throws, the error is only logged. The fields stay null and the
     * model is treated as having no printer.
     */
    CheckPrinter (String deviceModelName)
    {
        try
        {
            Context context = StateRouter.getInstance().getGlobalManager().c().getContext();

            this.printer = DeviceHelper.getMultipleAppPrinter(context);
            this.printerStatus = DeviceHelper.getPrinter(context);
            currentModelHasPrinter = checkIfCurrentModelHasPrinter(deviceModelName);

            config.putInt("graylevel", -2);

        }
        catch (RemoteException e)
        {
            Logger.instance().e(TAG, "Initialization of PrintBuilder failed with an error.");
        }
    }

    /**
     * printNext
     * <p>
     * this method is a recursive function, which is called only from the inside
     * to iterate through the queue purging the print queue.
     * <p>
     * The head of the queue is sent to the printer. If it is printed, it is
     * removed and the next element is printed. While the printer is busy,
     * it waits a second and retries. Any other result clears the queue and
     * throws a PrintException.
     *
     * @param context
     * @throws PrintException
     */
    private void printNext (Context context)
            throws PrintException
    {
        int result;

        if (printQueue.isEmpty())
        {
            isPrinting = false;
            return;
        }
        else
            isPrinting = true;

        // The head stays in the queue until the printer reports success, so a busy retry prints
        // the same text again.
        final String peek = printQueue.peek();

        // The font path is looked up again for each queued element. A failed copy puts null here.
        config.putString("typefacePath", getFontPath(context, "roboto_mono.ttf"));

        try
        {
            result = getPrintResult(formBuffer(context, peek));
            // Each success or busy retry recurses once more, so stack depth grows with queue
            // length and busy time. A StackOverflowError is caught below and reported as a broken
            // printer.
            switch (result)
            {
                case 0:
                    printQueue.remove();
                    printNext(context);
                    return;
                // -1008 and -1005 map to overheat and paper-out. Both drop every queued job, not
                // just the head.
                case -1008:
                    printQueue.clear();
                    isPrinting = false;

                    throw new PrintException(PrinterErrors.ERROR_PRN_OVERHEAT);
                case -1005:
                    printQueue.clear();
                    isPrinting = false;

                    throw new PrintException(PrinterErrors.ERROR_PRN_PAPEROUT);
                // -1004 is retried every second with no limit.
                case -1004:
                    Thread.sleep(1000);
                    printNext(context);
                    return;
                // This also covers -1999 from an interrupted or timed-out wait.
                default:
                    printQueue.clear();
                    isPrinting = false;

                    throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
            }
        }
        catch (InterruptedException ignored)
        { }
        catch (RemoteException ignored)
        { }
        catch (StackOverflowError ignored)
        { }

        // Reached only through a caught exception. An interrupt or remote failure is reported as a
        // broken printer.
        isPrinting = false;
        printQueue.clear();

        throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
    }

    /**
     * getPrintResult
     * <p>
     * This method WILL BLOCK until the printer reports the result of the buffer:
     * 1. A latch is created to block the current thread.
     * 2. The buffer is sent to the printer together with a callback
     * which releases the thread with the printer return code.
     * 3. The await method is called on the latch, blocking
     * this thread until the callback is invoked, for at most a minute.
     * 4. The callback stores the result in an array, which is read
     * after the thread is released.
     *
     * @param buffer
     * @return The result when buffer is send to print, or -1999 if interrupted or timed out
     * @throws RemoteException is thrown when the remote point to call the printer fails
     */
    private int getPrintResult (List<c_2> buffer)
            throws RemoteException
    {
        // A one-element array is used because the callback can only capture effectively final
        // locals. countDown before await returns makes result[0] visible to this thread.
        final int[] result = new int[1];

        final CountDownLatch latch = new CountDownLatch(1);

        if (printer == null)
            return -1999;

        printer.a(buffer, new e_2.b_2()
                        {
                            @Override
                            public void onPrintResult (int i)
                            {
                                result[0] = i;

                                latch.countDown();
                            }
                        },
                config);

        try
        {
            // A callback that doesn't come within the timeout (the service died) counts as a
            // failure, like an interrupt.
            if (!latch.await(PRINT_TIMEOUT_SECONDS, TimeUnit.SECONDS))
                return -1999;
        }
        catch (InterruptedException ex)
        {
            // Restores the interrupt flag so callers still see it.
            Thread.currentThread().interrupt();

            return -1999;
        }

        return result[0];
    }

    @NonNull
    private static List<c_2> formBuffer (Context context, String toPrint)
    {
        List<c_2> buffer = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, which the loop skips. For example,
        // "A\r\n\r\n!B" gives ["A", "", "!B"] and two buffer entries, the second passed through
        // c(1). Lines split only on CRLF, so a lone "\n" stays inside a line.
        List<String> stringBuffer = Arrays.asList(toPrint.split("\r\n", -1));

        Logger.instance().v(TAG, stringBuffer.toString());

        for (String str : stringBuffer)
        {
            if (str.isEmpty())
                continue;

            // The first character selects the line kind and is stripped. '!' lines differ from '#'
            // and '&' lines only by the extra c(1) call.
            if (str.charAt(0) == '!' )
            {
                buffer.add( new c_2(str.substring(1), FONT_SIZE).c(1) );
            }
            else if (str.charAt(0) == '#' )
            {
                buffer.add( new c_2(str.substring(1), FONT_SIZE) );
            }
            else if (str.charAt(0) == '&' )
            {
                buffer.add( new c_2(str.substring(1), FONT_SIZE) );
            }
            else if ( str.charAt(0) == '~' )
            {
                // this is an image file
                String image = str.substring(1).replace("~","").trim();
                // Every '~' is removed and the name is resolved under conffiles in the app files
                // directory. A missing file is skipped silently.
                String fullPath = context.getFilesDir().getAbsolutePath() + "/conffiles/" + image;

                File file = new File(fullPath);
                if (file.exists())
                {
                    Bitmap bitmap = BitmapFactory.decodeFile(fullPath);
                    c_2 line = new c_2("", 1);
                    line.a(bitmap);
                    line.b(17);
                    buffer.add(line);
                }
            }
            else if ( str.charAt(0) == '$' )
            {
                // this is a base64-encoded image
                String base64Image = str.substring(1).replace("$","").trim();

                Bitmap qr = BitmapUtils.initFromBase64(base64Image);

                // An undecodable base64 image is skipped silently.
                if ( qr != null )
                {
                    c_2 line = new c_2("", 1);
                    line.a(qr);
                    line.b(17);
                    buffer.add(line);
                }
            }
            else
            {
                buffer.add(new c_2(str, FONT_SIZE));
            }
        }

        return buffer;
    }

    private boolean printInProgress ()
    {
        if (currentModelHasPrinter)
        {
            // A busy status or an active drain both count as in progress. A status read failure
            // returns -1999 and does not count as busy. Models without a printer never report
            // progress.
            return (getPrinterStatus() == -1004) || isPrinting ;
        }
        return false;
    }

    private boolean checkIfCurrentModelHasPrinter (String deviceModelName)
    {
        for (String model : modelsWithPrinter)
        {
            if (deviceModelName.contains(model))
                return true;
        }
        return false;
    }

    private int getPrinterStatus ()
    {
        try
        {
            return printerStatus.getStatus();
        }
        catch (RemoteException remoteException)
        {
            return -1999;
        }
    }

    public String getFontPath (Context context, String fontname)
    {
        String cachePath = null;
        // Looks in the external storage root first. On a miss, the asset is copied there once and
        // reused later. Returns null if the asset cannot be read or the file cannot be written.
        File file = new File(Environment.getExternalStorageDirectory(), fontname);

        if ( file.exists() )
        {
            return file.getAbsolutePath();
        }
        //ok, the font file is not in the external storage, copy from assets
        try (InputStream assetsFis = context.getAssets().open(fontname);
             FileOutputStream cacheFos = new FileOutputStream(file))
        {

            byte[] buffer = new byte[1024];

            int length;

            while ((length = assetsFis.read(buffer)) != -1)
            {
                cacheFos.write(buffer, 0, length);
            }

            cachePath = file.getAbsolutePath();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return cachePath;
    }

    // -------------- Start of Interface Implementation ------------- //

    @Override
    public void open ( )
    {
    }

    @Override
    public boolean isPaperMissing ()
    {
        if (currentModelHasPrinter)
        {
            // Also false when the status cannot be read.
            return (getPrinterStatus() == -1005);
        }
        return false;
    }

    @Override
    public void print (Context context, String content)
            throws PrintException
    {
        // Content is enqueued before the check, so a drain that is already running picks this job
        // up. Otherwise this call prints it, and any exception discards all queued jobs.
        printQueue.add(content);

        if( !printInProgress() )
        {
            printNext(context);
        }
    }

    @Override
    public void close ( )
    {
    }
}
