/*
 * Checks the i9100 CheckPrinter against VirtualDevice: text lines reach the printer, and a missing
 * roll is both reported and refused at print time. VirtualDevice is reset before each test so the
 * paper state does not carry over.
 */
package com.torrovik.cardterminal.hal.i9100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.device.VirtualDevice;

import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CheckPrinterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        VirtualDevice.reset();
    }

    @Test
    public void receiptLinesArePrinted() throws Exception {
        // CRLF splits the text into two lines, and the leading '!' of the second line does not
        // appear in the printed output.
        new CheckPrinter(context).print(context, "SALE\r\n!TOTAL 10.00");
        assertEquals(Arrays.asList("SALE", "TOTAL 10.00"), VirtualDevice.printed());
    }

    @Test
    public void paperOutIsReported() throws Exception {
        VirtualDevice.setPaperOut(true);
        CheckPrinter printer = new CheckPrinter(context);
        assertTrue(printer.isPaperMissing());
        try {
            printer.print(context, "SALE");
            // Reached only if print returns normally, which must not happen without paper.
            fail();
        } catch (PrintException e) {
            assertEquals(PrinterErrors.ERROR_PRN_PAPEROUT, e.getErrorCode());
        }
    }
}
