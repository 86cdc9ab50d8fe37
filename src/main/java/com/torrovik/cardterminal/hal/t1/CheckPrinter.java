/*
 * Prints a receipt given as one string of CRLF-separated lines on the terminal's printer service,
 * turning each line into styled text or an image. print resets the status flags and calls
 * fillPrinter, which groups lines into blocks keyed by their leading marker characters. Each flush
 * renders those blocks through the shared PrintTemplate into one bitmap that is queued on the
 * printer, and images are queued as their own bitmaps in line order. print then starts the queue
 * with a listener and waits while printInProgress is true; the listener clears it and records
 * paper-out or failure, which print turns into a PrintException.
 */
package com.torrovik.cardterminal.hal.t1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.RemoteException;
import android.util.Pair;

import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;
import com.torrovik.cardterminal.hal.utils.BitmapUtils;
import com.torrovik.utils.logger.Logger;
import com.topwise.cloudpos.aidl.printer.AidlPrinter;
import com.topwise.cloudpos.aidl.printer.AidlPrinterListener;
import com.topwise.cloudpos.aidl.printer.Align;
import com.topwise.cloudpos.aidl.printer.PrintTemplate;
import com.topwise.cloudpos.aidl.printer.TextUnit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CheckPrinter implements BaseCheckPrinter {
    private final String TAG = getClass().getCanonicalName();
    /**
     * Set by close and cleared by open; while it is true, print returns at once without printing
     * or throwing.
     */
    private volatile AtomicBoolean isStop = new AtomicBoolean(false);
    /**
     * Set by print and by each flush, and cleared by the listener on finish or error; print spins
     * on it. The atomic flags are shared between the caller's thread and the thread running the
     * listener callbacks.
     */
    private volatile AtomicBoolean printInProgress = new AtomicBoolean(false);
    private volatile AtomicBoolean isPaperMissing = new AtomicBoolean(false);
    private volatile AtomicBoolean isFailed = new AtomicBoolean(false);
    private final AidlPrinter printer;
    /**
     * Lines per flush. For example, a 300-line receipt with no images gives bitmaps of 128, 128
     * and 44 lines.
     */
    private static final int MAX_LINES = 128;

    public CheckPrinter(AidlPrinter printer) {
        this.printer = printer;
    }

    /**
     * Leading markers are checked in sequence, so they stack: '!' gives size 28 bold, '#' gives 48
     * bold and wins over '!', '&' makes the line inverted while keeping any size set before it,
     * '~' names an image file under conffiles and '$' carries a Base64 image. For example
     * "!&TOTAL" prints TOTAL inverted at size 28, rendered as 27.
     */
    private void fillPrinter(final List<String> lines, Context context) throws RemoteException {
        State currentState = State.NORMAL;
        State previousState = State.NORMAL;
        
        // Block-based building approach
        List<Pair<State, StringBuilder>> blocks = new ArrayList<>();
        List<Integer> sizes = new ArrayList<>();
        // Equal to the plain size of 18, so a first line only counts as a change if it carries a
        // size marker.
        int previousFontSize = 18;
        
        int totalLines = 0;
        for (int i = 0; i < lines.size(); i++){
            int fontSize = 18;
            String item = lines.get(i);
            String data = item;
            String imageName = "";
            Bitmap bitmap = null;
            currentState = State.NORMAL;
            
            if (!item.isEmpty()) {
                if (data.charAt(0) == '!') {
                    fontSize = 28;
                    data = data.substring(1);
                    currentState = State.BOLD;
                }
                if (!data.isEmpty() && data.charAt(0) == '#') {
                    fontSize = 48;
                    currentState = State.BOLD;
                    data = data.substring(1);
                }
                if (!data.isEmpty() && data.charAt(0) == '&') {
                    data = data.substring(1);
                    currentState = State.INVERT;
                }
                if (!data.isEmpty() && data.charAt(0) == '~') {
                    // The path is the rest of the line with every '~' removed and surrounding
                    // spaces trimmed, so "~logo.png" reads conffiles/logo.png under the app's
                    // files directory.
                    imageName = context.getFilesDir().getAbsolutePath() + "/conffiles/" + data.substring(1).replace("~", "").trim();
                    data = "";
                    currentState = State.IMAGE;
                    File file = new File(imageName);
                    if (file.exists()) {
                        bitmap = BitmapFactory.decodeFile(imageName);
                        // Text collected before the image is queued ahead of it.
                        addBlocks(blocks, sizes, context);
                        this.printer.addRuiImage(bitmap, 0);
                    } else {
                        // A missing file leaves the state as IMAGE with no text, so the line
                        // prints nothing but still counts toward the 128.
                        imageName = null;
                    }
                }
                if (!data.isEmpty() && data.charAt(0) == '$') {
                    // Every '$' after the first is stripped before decoding; a null bitmap means
                    // the line prints nothing.
                    bitmap = BitmapUtils.initFromBase64(data.substring(1).replace("$", "").trim());
                    currentState = State.IMAGE;
                    data = "";
                    if (bitmap != null) {
                        imageName = "";
                        addBlocks(blocks, sizes, context);
                        this.printer.addRuiImage(bitmap, 0);
                    } else {
                        imageName = null;
                    }
                }
            }
            
            // Create new block when state changes or when image changes
            if ((currentState == State.IMAGE && imageName != null) || currentState != previousState || fontSize != previousFontSize) {
                blocks.add(new Pair<>(currentState, new StringBuilder()));
                // sizes runs parallel to blocks and holds the font size of the block at the same
                // index.
                sizes.add(fontSize);
            }
            
            // If no blocks exist yet, create first block
            if (blocks.size() == 0) {
                // The list is empty at the start and again after every flush or image, because
                // both clear it; without this, a line whose style matches the previous one would
                // have no block to append to.
                blocks.add(new Pair<>(currentState, new StringBuilder()));
                sizes.add(fontSize);
            }
            
            // Append line to current block
            if (currentState != State.IMAGE) {
                blocks.get(blocks.size() - 1).second.append(data);
                // Each line is padded to 32 characters before its newline. For example, "TOTAL"
                // gets 27 spaces and an empty line gets 32, which keeps blank lines from being
                // dropped by split() at the flush. A line over 32 characters gets only the newline.
                if (data.length() < 32) {
                    blocks.get(blocks.size() - 1).second.append(getSpaces(data));
                }
                blocks.get(blocks.size() - 1).second.append("\n");
            }
            
            totalLines++;
            
            // Check if we need to flush (reached max lines or the last line)
            if (totalLines == MAX_LINES || (totalLines < MAX_LINES && i == lines.size() - 1)) {
                // A flush happens after MAX_LINES lines, or once the last line is counted.
                addBlocks(blocks, sizes, context);
                printInProgress.set(true);
                // Restarting the count makes each later batch of 128 lines flush on its own.
                totalLines = 0;
            }
            
            // The next line compares against these to decide whether it can share the current
            // block.
            previousState = currentState;
            previousFontSize = fontSize;
        }
    }

    /**
     * Renders the blocks into the shared template, cleared first so it holds only these blocks,
     * queues it on the printer and empties the blocks. Each block keeps its own font size, less
     * one, so 18 gives 17.
     */
    private void addBlocks(List<Pair<State, StringBuilder>> blocks, List<Integer> sizes, Context context) throws RemoteException {
        if (blocks.isEmpty()) {
            return;
        }
        PrintTemplate template = PrintTemplate.getInstance();
        template.clear();
        
        // Build template from blocks
        for (int k = 0; k < blocks.size(); k++) {
            Pair<State, StringBuilder> block = blocks.get(k);
            int fontSize = sizes.get(k);
            String[] blockLines = block.second.toString().split("\n");
            for (String line : blockLines) {
                if (block.first == State.BOLD) {
                    // The typeface is loaded from assets again before every unit: the bold file
                    // for BOLD blocks and the regular file for every other state.
                    template.setTypeface(Typeface.createFromAsset(context.getAssets(), "cour_bold.ttf"));
                    template.add(new TextUnit(line, fontSize - 1, Align.CENTER));
                } else {
                    template.setTypeface(Typeface.createFromAsset(context.getAssets(), "cour.ttf"));
                    TextUnit unit = new TextUnit(line, fontSize - 1, Align.CENTER);
                    // Reverse printing is on only for INVERT blocks.
                    unit.setReverse(block.first == State.INVERT);
                    template.add(unit);
                }
            }
        }

        // The whole template becomes one bitmap queued after anything already queued. Clearing
        // both lists keeps blocks and sizes in step for the next batch.
        this.printer.addRuiImage(template.getPrintBitmap(), 0);
        blocks.clear();
        sizes.clear();
    }

    /**
     * Rendering style of a block; IMAGE lines add no text to their block.
     */
    private enum State {
        NORMAL,
        BOLD,
        IMAGE,
        INVERT
    }

    private StringBuilder getSpaces(String line) {
        StringBuilder spaces = new StringBuilder();
        for (int k = line.length(); k < 32; k++) {
            spaces.append(" ");
        }
        return spaces;
    }

    @Override
    public void print(Context context, String s) throws PrintException {
        if (!isStop.get()) {
            try {
                printInProgress.set(true);
                // Results from an earlier job are cleared before queueing, so only this job's
                // callbacks decide the outcome.
                isPaperMissing.set(false);
                isFailed.set(false);
                // Splitting with limit -1 keeps trailing empty lines, so "A\r\n" yields "A" and an
                // empty last line.
                fillPrinter(Arrays.asList(s.split("\r\n", -1)), context);
                Logger.instance().i(TAG, "print = " + s);
                printer.printRuiQueue(new PrintTextListener());
                // This polls every 100 ms until the listener reports finish or error, with no
                // timeout. An interrupt ends the wait with an error.
                while (printInProgress.get()){
                    try {
                        //wait to print finish
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
                    }
                }

                // Paper out is checked before general failure; each onError call sets only one of
                // the two flags.
                if (isPaperMissing.get()) {
                    throw new PrintException(PrinterErrors.ERROR_PRN_PAPEROUT);
                } else if (isFailed.get()) {
                    throw new PrintException(PrinterErrors.ERROR_PRINTER_IS_BROKEN);
                } else {
                    return;
                }

            } catch (RemoteException e) {
                // Any remote failure while filling or queueing is reported as overheating.
                throw new PrintException(PrinterErrors.ERROR_PRN_OVERHEAT);
            }
        }
    }

    // Implement printer listener callback
    class PrintTextListener extends AidlPrinterListener.Stub {
        @Override
        public void onPrintFinish() throws RemoteException {
            printInProgress.set(false);
        }

        @Override
        public void onError(int error) throws RemoteException {
            printInProgress.set(false);
            // Error code 1 is paper out; any other code is a broken printer.
            switch (error) {
                case 1:
                    isPaperMissing.set(true);
                    break;
                default:
                    isFailed.set(true);
                    break;
            }
        }
    }

    @Override
    public boolean isPaperMissing() {
        //检查打印机状态,是否存在缺纸
        try {
            int state  =  printer.getPrinterState();
            if (state == 1) {// state 1: out of paper
                return true;
            }
        } catch (RemoteException e) {
            // A remote failure is logged and treated as paper present.
            Logger.instance().e(TAG, e, null);
        }
        return false;
    }

    @Override
    public void open() {
        // Lets later print calls run again.
        isStop.set(false);
    }

    @Override
    public void close() {
        // Only affects later print calls; a print that is already waiting keeps polling until the
        // listener answers.
        isStop.set(true);
    }
}
