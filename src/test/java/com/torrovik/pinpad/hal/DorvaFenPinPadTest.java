/*
 * Opens the DorvaFen pin pad against a simulated MP70 reader and walks it through the open
 * callback, the serial number, a chip card select, a swiped stripe and a wait screen on the
 * customer display. The terminal crypto device passed in is empty, and the PIN transform returns
 * the PIN unchanged, so the test covers only the pin pad's own path.
 */
package com.torrovik.pinpad.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvafen.message.MessageComm;
import com.mf.mpos.sim.SimulatedMfReader;
import com.torrovik.cardterminal.RunSupport;
import com.mf.mpos.sim.VirtualCard;
import com.sdk.common.rkl.RemoteKeyLoader;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.cryptodevice.dukpt.BaseDUKPTOperator;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.AbstractPinEntryHandler;
import com.torrovik.common.APDUCommand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DorvaFenPinPadTest {
    /**
     * A simulated reader with this serial; getExternalPinpadSerialNumber must report the same
     * serial after open.
     */
    private final SimulatedMfReader reader = RunSupport.mp70("MP70SN000000001");

    @After
    public void tearDown() {
        // The message channel and the simulated reader are released after each test.
        MessageComm.destroy();
        reader.detach();
    }

    /**
     * Every getter returns null and setRKL does nothing, so the pin pad receives a crypto device
     * with no keys behind it.
     */
    private static final BaseCryptoDevice TERMINAL_KEYS = new BaseCryptoDevice() {
        public BaseKeyManager getKeyManager() {
            return null;
        }

        public AbstractPinEntryHandler getOnlinePinEntryHandler() {
            return null;
        }

        public BaseDUKPTOperator getDUKPTOperator() {
            return null;
        }

        public RemoteKeyLoader getRKL() {
            return null;
        }

        public void setRKL(RemoteKeyLoader remoteKeyLoader) {
        }
    };

    @Test
    public void opensMp70ThenReadsCardAndDrawsScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<Boolean> state = new AtomicReference<>();
        // The first callback records whether the pad opened; the second hands back the PIN exactly
        // as given.
        DorvaFenPinPad pinPad = DorvaFenPinPad.create(context, TERMINAL_KEYS, open -> {
            state.set(open);
            return null;
        }, (pin, pan) -> pin);

        pinPad.open(context, null);
        // Polls up to 100 times, 100 ms apart, for about 10 s, running main looper tasks on each
        // pass until the open callback has fired.
        for (int i = 0; i < 100 && state.get() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertEquals(Boolean.TRUE, state.get());
        assertEquals("MP70SN000000001", pinPad.getExternalPinpadSerialNumber());

        // The card answers a SELECT of AID A0000000031010 with 6F04 followed by status 9000, and
        // carries this track 2 for the swipe.
        VirtualCard card = new VirtualCard().track2("4111111111111111=2512201")
                .reply("00A40400A0000000031010", "6F049000");
        BaseCardReader cardReader = pinPad.getCardReader();
        cardReader.enable(true, true, false);
        assertFalse(cardReader.cardInserted());
        reader.insert(card);
        // Checked right after the insert, with no polling.
        assertTrue(cardReader.cardInserted());
        APDUCommand select = new APDUCommand();
        select.setCla((byte) 0x00);
        select.setIns((byte) 0xA4);
        select.setP1((byte) 0x04);
        select.setLc(7);
        select.setDataIn(new byte[]{(byte) 0xA0, 0, 0, 0, 0x03, 0x10, 0x10});
        cardReader.exchangeAPDU(select);
        assertEquals((byte) 0x90, select.getSwa());
        // 6F049000 leaves 2 data bytes once the status word is split off.
        assertEquals(2, select.getDataOutLen());

        reader.swipe(card);
        assertTrue(cardReader.magneticCardSwiped());
        BaseCardReader.MagneticCardInfo tracks = new BaseCardReader.MagneticCardInfo();
        cardReader.readMagneticCard(tracks);
        assertEquals("4111111111111111=2512201", new String(tracks.getTrack2()));

        pinPad.getCustomerScreen().displayWait();
        // One displayWait call must record exactly one screen on the reader.
        assertEquals(1, reader.getScreens().size());
    }
}
