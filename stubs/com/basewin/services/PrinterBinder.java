/*
 * Stand-in for the P2000L's device service (com.basewin.services): the printer. The lines added
 * since the cache was cleaned are drawn one under another on a receipt-wide bitmap (text in the
 * font's monospace family, inverted lines white on black, images scaled to the width) and logged;
 * the listener is told the print started and finished. It always has paper.
 */
package com.basewin.services;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.basewin.aidl.OnPrinterListener;
import com.basewin.models.BitmapPrintLine;
import com.basewin.models.PrintLine;
import com.basewin.models.TextPrintLine;
import com.pos.sdk.printer.PosPrinter;

import java.util.ArrayList;
import java.util.List;

public class PrinterBinder {
    private static final int WIDTH = 384;
    private static final List<String> printed = new ArrayList<>();

    private final List<PrintLine> lines = new ArrayList<>();
    private PosPrinter.Parameters parameters = new PosPrinter.Parameters();
    private int typesetting;
    private String font;
    private Bitmap lastReceipt;

    /** The text lines printed so far, in order. */
    public static synchronized List<String> getPrinted() {
        return new ArrayList<>(printed);
    }

    public synchronized void cleanCache() {
        lines.clear();
    }

    public void setPrintTypesettingType(int type) {
        typesetting = type;
    }

    public void setPrintFont(String font) {
        this.font = font;
    }

    public PosPrinter.Parameters getParameters() {
        return parameters;
    }

    public void setParameters(PosPrinter.Parameters parameters) {
        this.parameters = parameters;
    }

    public synchronized void addPrintLine(PrintLine line) {
        lines.add(line);
    }

    public boolean queryIfHavePaper() {
        return true;
    }

    /** The receipt last printed. */
    public Bitmap getLastReceipt() {
        return lastReceipt;
    }

    public void beginPrint(OnPrinterListener listener) {
        listener.onStart();
        List<PrintLine> queued;
        synchronized (this) {
            queued = new ArrayList<>(lines);
            lines.clear();
        }
        int space = parameters.getLineSpace();
        int height = 0;
        for (PrintLine line : queued) {
            height += lineHeight(line) + space;
        }
        Bitmap receipt = Bitmap.createBitmap(WIDTH, Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(receipt);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        int y = 0;
        for (PrintLine line : queued) {
            int h = lineHeight(line);
            if (line instanceof TextPrintLine) {
                TextPrintLine text = (TextPrintLine) line;
                paint.setTypeface(Typeface.create(Typeface.MONOSPACE, text.isBold() ? Typeface.BOLD : Typeface.NORMAL));
                paint.setTextSize(text.getSize());
                paint.setColor(text.isInvert() ? Color.BLACK : Color.WHITE);
                canvas.drawRect(0, y, WIDTH, y + h, paint);
                paint.setColor(text.isInvert() ? Color.WHITE : Color.BLACK);
                canvas.drawText(text.getContent(), 0, y + text.getSize(), paint);
                synchronized (PrinterBinder.class) {
                    printed.add(text.getContent());
                }
                System.out.println("[p2000l] print: " + text.getContent());
            } else if (line instanceof BitmapPrintLine) {
                canvas.drawBitmap(((BitmapPrintLine) line).getBitmap(), null, new Rect(0, y, WIDTH, y + h), paint);
                System.out.println("[p2000l] print: an image");
            }
            y += h + space;
        }
        lastReceipt = receipt;
        listener.onFinish();
    }

    private static int lineHeight(PrintLine line) {
        if (line instanceof BitmapPrintLine) {
            Bitmap bitmap = ((BitmapPrintLine) line).getBitmap();
            return bitmap.getHeight() * WIDTH / Math.max(bitmap.getWidth(), 1);
        }
        return ((TextPrintLine) line).getSize() + 4;
    }
}
