package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Typeface;

/**
 * The receipt printer. Lines and images are queued and printed by startPrint. Status codes: 0
 * ready, -1005 out of paper, -1008 overheated.
 */
public interface PrinterDevice {

    int STATUS_OK = 0;
    int STATUS_PAPER_OUT = -1005;
    int STATUS_OVERHEAT = -1008;

    void init();

    int getStatus();

    void setTypeface(Typeface typeface);

    /** The print density, 0 (light) and up. */
    void setGray(int gray);

    void printText(String text, int fontSize, Align align, boolean bold);

    void printBitmap(Bitmap bitmap, Align align);

    /** Prints the queue and empties it; feedPaper advances the paper after the last line. */
    void startPrint(boolean feedPaper, PrintListener listener);
}
