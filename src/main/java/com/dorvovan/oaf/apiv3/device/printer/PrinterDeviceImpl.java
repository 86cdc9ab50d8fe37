/*
 * Collects text and image jobs in a queue and sends them to the driver's thermal printer only when
 * startPrint runs. The typeface and gray settings are applied once, before the first item. Driver
 * codes are mapped by toStatus. The first failing status ends the job, drops what is left in the
 * queue and is the code the listener receives.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.dorvovan.common.Logger2;
import com.xinguodu.ddiinterface.Ddi;

import java.util.ArrayList;
import java.util.List;

/** The thermal printer of the driver. */
public class PrinterDeviceImpl implements PrinterDevice {

    private static final int DRIVER_PAPER_OUT = 1;
    private static final int DRIVER_OVERHEAT = 2;
    private static final String FEED = "\n\n\n";

    /**
     * Text items hold four elements (text, size, align, bold) and images hold two (bitmap, align);
     * startPrint tells them apart by whether the first element is a Bitmap.
     */
    private final List<Object[]> queue = new ArrayList<>();
    private Typeface typeface = Typeface.DEFAULT;
    private int gray;

    @Override
    public synchronized void init() {
        queue.clear();
        typeface = Typeface.DEFAULT;
        gray = 0;
    }

    @Override
    public int getStatus() {
        return toStatus(Ddi.ddi_thmprn_get_status());
    }

    /**
     * Driver 1 becomes -1005 and driver 2 becomes -1008, while any other nonzero code passes
     * through unchanged, so a listener may see codes outside the three constants.
     */
    private static int toStatus(int driverCode) {
        switch (driverCode) {
            case 0:
                return STATUS_OK;
            case DRIVER_PAPER_OUT:
                return STATUS_PAPER_OUT;
            case DRIVER_OVERHEAT:
                return STATUS_OVERHEAT;
            default:
                return driverCode;
        }
    }

    @Override
    public synchronized void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public synchronized void setGray(int gray) {
        this.gray = gray;
    }

    @Override
    public synchronized void printText(String text, int fontSize, Align align, boolean bold) {
        queue.add(new Object[]{text, fontSize, align, bold});
    }

    @Override
    public synchronized void printBitmap(Bitmap bitmap, Align align) {
        queue.add(new Object[]{bitmap, align});
    }

    @Override
    public void startPrint(boolean feedPaper, PrintListener listener) {
        int ret;
        synchronized (this) {
            // A printer that is not ready at the start skips every item and the feed, yet the
            // queue is still cleared below.
            ret = getStatus();
            if (ret == STATUS_OK) {
                // font 1: fixed pitch
                Ddi.ddi_thmprn_set_font(Typeface.MONOSPACE.equals(typeface) ? 1 : 0);
                Ddi.ddi_thmprn_set_gray(gray);
            }
            for (int i = 0; ret == STATUS_OK && i < queue.size(); i++) {
                Object[] item = queue.get(i);
                if (item[0] instanceof Bitmap) {
                    Bitmap bitmap = (Bitmap) item[0];
                    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    ret = toStatus(Ddi.ddi_thmprn_print_image(bitmap.getWidth(), bitmap.getHeight(), ((Align) item[1]).ordinal(), pixels));
                } else {
                    ret = toStatus(Ddi.ddi_thmprn_print_text((String) item[0], (Integer) item[1], ((Align) item[2]).ordinal(),
                            (Boolean) item[3] ? 1 : 0));
                }
            }
            if (ret == STATUS_OK && feedPaper) {
                ret = toStatus(Ddi.ddi_thmprn_print_text(FEED, 0, Align.LEFT.ordinal(), 0));
            }
            queue.clear();
        }
        Logger2.debug("print done {}", ret);
        // The listener runs after the lock is released, so it can queue and start the next job.
        if (listener != null) {
            listener.onPrintResult(ret);
        }
    }
}
