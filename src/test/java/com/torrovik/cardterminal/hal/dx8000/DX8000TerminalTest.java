/*
 * Starts the DX8000 terminal through RunSupport and checks three things: its serial number, a card
 * read followed by a receipt, and that the last line of a two-line text is printed. Both tests
 * write a one-byte cour.ttf under conffiles before printing. Teardown releases the terminal after
 * each test.
 */
package com.torrovik.cardterminal.hal.dx8000;

import android.app.Activity;

import com.torrovik.cardterminal.RunSupport;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.utils.FilesUtils;
import com.usdk.apiservice.VirtualUsdkService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The DX8000 model from its init, which binds the vendor's device service (its stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class DX8000TerminalTest {
    /**
     * Built once per test instance, so each test runs against its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        RunSupport.releaseTerminal(activity);
    }

    @Test
    public void initBindsTheServiceThenReadsACardAndPrintsAReceipt() throws Exception {
        AtomicInteger successes = new AtomicInteger();
        AbstractTerminal terminal = RunSupport.vendorTerminal(activity, "DX8000", successes);
        assertTrue(terminal instanceof DX8000Terminal);
        assertEquals("DXSIM0000001", terminal.getSN());
        // the receipt font the host's file check leaves
        File font = FilesUtils.getFile(activity, "conffiles", "cour.ttf");
        font.getParentFile().mkdirs();
        Files.write(font.toPath(), new byte[]{0});

        RunSupport.readCardThenPrint(terminal, activity, VirtualUsdkService.input);
        // getPrinted yields the printed lines separately, so they are joined with newlines before
        // the sale line is searched for.
        assertTrue(String.join("\n", VirtualUsdkService.getPrinted()).contains("SALE 15.00 UAH"));
        assertEquals(1, successes.get());
    }

    @Test
    public void printsTheLastLineOfAReceipt() throws Exception {
        AbstractTerminal terminal = RunSupport.vendorTerminal(activity, "DX8000", new AtomicInteger());
        // Written here as well, so this test does not rely on the other test having run first.
        File font = FilesUtils.getFile(activity, "conffiles", "cour.ttf");
        font.getParentFile().mkdirs();
        Files.write(font.toPath(), new byte[]{0});

        // CRLF separates the two lines, and the check is on the second one, TOTAL 15.00 UAH, so a
        // print that dropped the final line would not pass.
        terminal.getPrinter().print(activity, "SALE 15.00 UAH\r\nTOTAL 15.00 UAH");
        assertTrue(String.join("\n", VirtualUsdkService.getPrinted()).contains("TOTAL 15.00 UAH"));
    }
}
