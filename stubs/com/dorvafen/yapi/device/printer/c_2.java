/*
 * Stand-in for the Dorvafen device service (package com.dorvafen.yapi, bound from com.dorvafen.ysdk),
 * which is not available: the members the terminal code calls. VirtualDeviceService implements it.
 */
package com.dorvafen.yapi.device.printer;

import android.graphics.Bitmap;

/** One line to print: a text in a font size, bold or not, or an image, and its alignment. */
public class c_2 {
    private final String text;
    private final int size;
    private boolean bold;
    private Bitmap image;
    private int align;

    public c_2(String text, int size) {
        this.text = text;
        this.size = size;
    }

    /** Bold (1) or not. */
    public c_2 c(int bold) {
        this.bold = bold == 1;
        return this;
    }

    public void a(Bitmap image) {
        this.image = image;
    }

    public void b(int align) {
        this.align = align;
    }

    @Override
    public String toString() {
        return image != null ? "[image " + image.getWidth() + "x" + image.getHeight() + "]" : (bold ? "**" + text + "**" : text);
    }
}
