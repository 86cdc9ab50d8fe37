/*
 * Runs the Dorvafen terminal through RunSupport for two models. MF919 reports its serial number,
 * reads a card and prints a receipt through VirtualDeviceService. H9PRO picks up an attached MP70
 * reader as its external pin pad. Each test gets a fresh activity, and teardown releases the
 * terminal, clears the pin pad singleton and destroys MessageComm so that nothing reaches the next
 * test.
 */
package com.torrovik.cardterminal.hal.dorvafen;

import android.app.Activity;

import com.dorvafen.message.MessageComm;
import com.dorvafen.yapi.VirtualDeviceService;
import com.mf.mpos.sim.SimulatedMfReader;
import com.torrovik.cardterminal.RunSupport;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.pinpad.hal.DorvaFenPinPad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The Dorvafen model from its init, which binds the vendor's device service (its stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class DorvafenTerminalTest {
    private Activity activity;
    /**
     * Passed to every vendorTerminal call; each test expects it to stand at exactly one when it
     * finishes.
     */
    private final AtomicInteger successes = new AtomicInteger();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        RunSupport.releaseTerminal(activity);
        // Sets the static instance field to null through reflection, so the next test cannot get
        // back the pin pad this test created.
        ReflectionHelpers.setStaticField(DorvaFenPinPad.class, "instance", null);
        MessageComm.destroy();
    }

    private AbstractTerminal init(String model) {
        AbstractTerminal terminal = RunSupport.vendorTerminal(activity, model, successes);
        // Fails early if the model string selects another vendor's terminal.
        assertTrue(terminal instanceof DorvafenTerminal);
        return terminal;
    }

    @Test
    public void initBindsTheServiceThenReadsACardAndPrintsAReceipt() throws Exception {
        AbstractTerminal terminal = init("MF919");
        assertEquals("DFSIM0000001", terminal.getSN());

        RunSupport.readCardThenPrint(terminal, activity, VirtualDeviceService.input);
        assertTrue(VirtualDeviceService.getPrinted().contains("SALE 15.00 UAH"));
        assertTrue(VirtualDeviceService.getPrinted().contains("**APPROVED**"));
        assertEquals(1, successes.get());
    }

    @Test
    public void h9ProOpensItsMp70() {
        SimulatedMfReader mp70 = RunSupport.mp70("MP70SN000000001");
        try {
            AbstractTerminal terminal = init("H9PRO");
            // The pin pad is not ready when init returns, so the test polls, with a limit of
            // 10000, until it becomes a DorvaFenPinPad.
            assertTrue(RunSupport.idleUntil(() -> terminal.getPinPad() instanceof DorvaFenPinPad, 10000));
            assertEquals("MP70SN000000001", ((DorvaFenPinPad) terminal.getPinPad()).getExternalPinpadSerialNumber());
            assertEquals(1, successes.get());
        } finally {
            // Detached in finally so the reader stays attached only during this test, even when an
            // assertion throws.
            mp70.detach();
        }
    }
}
