/*
 * Stand-in for the K10 device SDK's printer service (the device side of
 * com.pos.sdk.printer.PrinterService), which is not available: the simulated K10's printer. It
 * queues the elements, and a print renders them one under another on a receipt-wide bitmap and
 * logs each line; it keeps no paper state, so it is always ready.
 */
package com.pos.sdk.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;

import com.pos.sdk.printer.param.BarcodeParam;
import com.pos.sdk.printer.param.ImageParam;
import com.pos.sdk.printer.param.PrintLayout;
import com.pos.sdk.printer.param.TextFormat;
import com.pos.sdk.printer.param.TextParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows queue per instance until printBundle, which stacks them on a 384-pixel-wide bitmap with 4
 * pixels after each row, then adds their text to one list shared by all instances, which
 * getPrinted copies. printWithCallback prints the same way and never calls its callback.
 */
public class VirtualPrinterService implements PrinterService {
    private static final int WIDTH = 384;
    private static final List<String> printed = new ArrayList<>();

    /** A queued element: a line of text, or an image. */
    private static final class Row {
        final String text;
        final int height;
        final boolean bold;
        final boolean inverted;
        final Bitmap image;

        Row(String text, int height, boolean bold, boolean inverted, Bitmap image) {
            this.text = text;
            this.height = height;
            this.bold = bold;
            this.inverted = inverted;
            this.image = image;
        }
    }

    private final List<Row> rows = new ArrayList<>();

    /** The lines printed so far, in order. */
    public static synchronized List<String> getPrinted() {
        return new ArrayList<>(printed);
    }

    @Override
    public PrinterState getPrinterState() {
        return new PrinterState(PrinterState.STATE_IDLE, "idle");
    }

    @Override
    public void setGrayLevel(int level) {
        System.out.println("[k10] gray level " + level);
    }

    @Override
    public void addBundle(Bundle bundle) {
    }

    @Override
    public synchronized void addTextFormat(TextFormat format) {
        rows.add(new Row(format.getText(), format.getLineHeight(), format.isBold(), format.isInverted(), null));
    }

    @Override
    public synchronized void addLayout(PrintLayout layout) {
        StringBuilder line = new StringBuilder();
        int height = 0;
        for (TextFormat cell : layout.getCells()) {
            line.append(cell.getText());
            height = Math.max(height, cell.getLineHeight());
        }
        rows.add(new Row(line.toString(), height, false, false, null));
    }

    @Override
    public synchronized void addImage(ImageParam image) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image.getData(), 0, image.getData().length);
        rows.add(new Row("[image]", bitmap == null ? 0 : bitmap.getHeight(), false, false, bitmap));
    }

    @Override
    public synchronized void addBarcode(BarcodeParam barcode) {
        rows.add(new Row(barcode.getContent(), 48, true, false, null));
    }

    @Override
    public synchronized void addTextParam(TextParam text) {
        rows.add(new Row(text.getText(), 16 + 4 * text.getSize(), false, false, null));
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void printWithCallback(Bundle bundle, PrinterCallback callback) {
        printBundle(bundle);
    }

    /** Renders the queued rows on one bitmap, logs the lines and empties the queue. */
    @Override
    public synchronized PrinterState printBundle(Bundle bundle) {
        int height = 0;
        for (Row row : rows) {
            height += row.height + 4;
        }
        Bitmap receipt = Bitmap.createBitmap(WIDTH, Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(receipt);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        int y = 0;
        for (Row row : rows) {
            if (row.image != null) {
                canvas.drawBitmap(row.image, 0, y, paint);
            } else {
                if (row.inverted) {
                    paint.setColor(Color.BLACK);
                    canvas.drawRect(0, y, WIDTH, y + row.height + 4, paint);
                }
                paint.setTypeface(row.bold ? Typeface.DEFAULT_BOLD : Typeface.MONOSPACE);
                paint.setTextSize(row.height);
                paint.setColor(row.inverted ? Color.WHITE : Color.BLACK);
                canvas.drawText(row.text, 0, y + row.height, paint);
            }
            y += row.height + 4;
            synchronized (VirtualPrinterService.class) {
                printed.add(row.text);
            }
            System.out.println("[k10] print: " + row.text);
        }
        rows.clear();
        return new PrinterState(PrinterState.STATE_IDLE, "printed");
    }
}
