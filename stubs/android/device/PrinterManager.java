package android.device;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the i9100 platform's thermal printer (android.device.PrinterManager, a vendor
 * platform class that is not available here). A page is built line by line and printed into
 * VirtualDevice.printed() (an image shows as "[image WxH]"). Paper is out after
 * VirtualDevice.setPaperOut(true): getStatus gives 240 and printPage 244, printing nothing.
 */
public class PrinterManager {

    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_PAPER = 240;
    public static final int PRINT_NO_PAPER = 244;

    private final List<String> page = new ArrayList<>();
    private boolean opened;

    public PrinterManager() {
    }

    public int open() {
        opened = true;
        page.clear();
        return 0;
    }

    public int close() {
        opened = false;
        page.clear();
        return 0;
    }

    public int getStatus() {
        return VirtualDevice.paperOut ? STATUS_NO_PAPER : STATUS_OK;
    }

    public int setGrayLevel(int level) {
        return opened ? 0 : -1;
    }

    /** align: 0 left, 1 centre, 2 right. The printout keeps the text only. */
    public int addText(String text, int fontSize, boolean bold, int align) {
        if (!opened) {
            return -1;
        }
        page.add(text);
        return 0;
    }

    public int addBitmap(Bitmap bitmap, int offset) {
        if (!opened || bitmap == null) {
            return -1;
        }
        page.add("[image " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
        return 0;
    }

    /** Prints the page and starts a new one. */
    public int printPage() {
        if (!opened) {
            return -1;
        }
        if (VirtualDevice.paperOut) {
            return PRINT_NO_PAPER;
        }
        for (String line : page) {
            VirtualDevice.print(line);
        }
        page.clear();
        return 0;
    }
}
