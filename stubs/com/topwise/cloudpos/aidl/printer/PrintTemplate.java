/*
 * Stand-in for the T1 device service (com.topwise.cloudpos.aidl), which is not available: the
 * members the terminal code calls. VirtualTopwiseService implements it.
 */
package com.topwise.cloudpos.aidl.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/** Lays text lines out on a receipt-wide bitmap in a typeface. */
public class PrintTemplate {
    private static final int WIDTH = 384;
    private static final PrintTemplate INSTANCE = new PrintTemplate();
    private static final List<String> rendered = new ArrayList<>();

    private final List<TextUnit> units = new ArrayList<>();
    private Typeface typeface;

    public static PrintTemplate getInstance() {
        return INSTANCE;
    }

    /** The lines rendered so far, in order. */
    public static synchronized List<String> getRendered() {
        return new ArrayList<>(rendered);
    }

    public void init(Context context, Typeface typeface) {
        this.typeface = typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void clear() {
        units.clear();
    }

    public void add(TextUnit unit) {
        units.add(unit);
    }

    /** The lines added since clear, drawn one under another. */
    public Bitmap getPrintBitmap() {
        int height = 0;
        for (TextUnit unit : units) {
            height += unit.size + 4;
        }
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        int y = 0;
        for (TextUnit unit : units) {
            y += unit.size + 4;
            paint.setTextSize(unit.size);
            paint.setColor(unit.reverse ? Color.WHITE : Color.BLACK);
            canvas.drawText(unit.text, 0, y, paint);
            synchronized (PrintTemplate.class) {
                rendered.add(unit.text);
            }
            System.out.println("[t1] render: " + unit.text);
        }
        return bitmap;
    }
}
