/*
 * Boots the T1 terminal from its model name and checks its class and serial. It then runs the
 * shared card-and-print flow against the simulated service's input and looks for the sale line in
 * what the print template rendered. The success counter must reach exactly one.
 */
package com.torrovik.cardterminal.hal.t1;

import android.app.Activity;

import com.topwise.cloudpos.aidl.VirtualTopwiseService;
import com.topwise.cloudpos.aidl.printer.PrintTemplate;
import com.torrovik.cardterminal.RunSupport;
import com.torrovik.cardterminal.hal.AbstractTerminal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The T1 model from its init, which binds the vendor's device service (its stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class T1TerminalTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void tearDown() {
        RunSupport.releaseTerminal(activity);
    }

    @Test
    public void initBindsTheServiceThenReadsACardAndPrintsAReceipt() throws Exception {
        AtomicInteger successes = new AtomicInteger();
        // The counter is handed to the factory here and checked only after the whole flow has run.
        AbstractTerminal terminal = RunSupport.vendorTerminal(activity, "T1", successes);
        assertTrue(terminal instanceof T1Terminal);
        assertEquals("T1SIM0000001", terminal.getSN());

        RunSupport.readCardThenPrint(terminal, activity, VirtualTopwiseService.input);
        // The rendered lines are joined so the sale text can be found even across line boundaries.
        assertTrue(String.join("\n", PrintTemplate.getRendered()).contains("SALE 15.00 UAH"));
        assertEquals(1, successes.get());
    }
}
