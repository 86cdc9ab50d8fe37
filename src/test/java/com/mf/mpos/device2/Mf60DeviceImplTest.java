/*
 * Connects Mf60DeviceImpl to a simulated reader, waits for a card and reads it, covering a
 * magnetic swipe, a chip card and the device info. Every device call answers through a listener,
 * so each result goes into a one-element array, and BluetoothReader.await waits until it is
 * filled. The connect helper opens Bluetooth and then connects by name and address. waitForCard
 * returns the card type from the wait, 1 for a swipe and 0 for a chip.
 */
package com.mf.mpos.device2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cnepay.cnepayinterfacelib.CardInfo;
import com.cnepay.cnepayinterfacelib.ConnectDeviceListener;
import com.cnepay.cnepayinterfacelib.FetchDevInfo;
import com.cnepay.cnepayinterfacelib.FetchDevInfoListener;
import com.cnepay.cnepayinterfacelib.ReadCipherListener;
import com.cnepay.cnepayinterfacelib.ReadICListener;
import com.cnepay.cnepayinterfacelib.SwipeCardBean;
import com.cnepay.cnepayinterfacelib.WaitCardListener;
import com.mf.mpos.sim.BluetoothReader;
import com.mf.mpos.sim.SimulatedMfReader;
import com.mf.mpos.sim.VirtualCard;
import com.xinguodu.ddiinterface.EmvTestCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Mf60DeviceImplTest {

    @Test
    public void connectsWaitsForTheSwipeAndReadsTheTracks() throws Exception {
        SimulatedMfReader reader = BluetoothReader.attach();
        // The swipe has to come after connecting, because it is the connected device that waits
        // for the card.
        Mf60DeviceImpl device = connect();

        reader.swipe(BluetoothReader.CARD);
        // A magnetic swipe makes the wait report 1.
        assertEquals(1, waitForCard(device));

        final CardInfo[] card = {null};
        device.readCipher(new ReadCipherListener() {
            @Override
            public void onSuccess(CardInfo cardInfo) {
                card[0] = cardInfo;
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        BluetoothReader.await(() -> card[0] != null);
        assertEquals("6222021234567890", card[0].getCardNo());
        // Track 2 is the card number, the separator D, then the remaining digits.
        assertEquals("6222021234567890D2512201", card[0].getTrack2());
    }

    @Test
    public void readsTheInsertedChipCard() throws Exception {
        SimulatedMfReader reader = BluetoothReader.attach();
        Mf60DeviceImpl device = connect();

        // The chip card carries this number and the expiry digits "3012".
        reader.insert(new VirtualCard().chip(new EmvTestCard("6222021234567890", "3012")));
        // An inserted chip card makes the wait report 0.
        assertEquals(0, waitForCard(device));

        final CardInfo[] card = {null};
        device.readIcCard(new ReadICListener() {
            @Override
            public void onSuccess(CardInfo cardInfo) {
                card[0] = cardInfo;
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        BluetoothReader.await(() -> card[0] != null);
        assertEquals("6222021234567890", card[0].getCardNo());
        // Track 2 from the chip must begin with the number, D and "3012201". The message argument
        // prints the actual track when the check fails.
        assertTrue(card[0].getTrack2(), card[0].getTrack2().startsWith("6222021234567890D3012201"));
    }

    @Test
    public void deviceInfoCarriesTheConnectedNameAndMac() throws Exception {
        BluetoothReader.attach();
        Mf60DeviceImpl device = connect();

        final FetchDevInfo[] info = {null};
        device.fetchDeviceInfo(new FetchDevInfoListener() {
            @Override
            public void onSuccess(FetchDevInfo devInfo) {
                info[0] = devInfo;
            }

            @Override
            public void onFailed(int code, String message) {
            }
        });
        BluetoothReader.await(() -> info[0] != null);
        // The name is the one given to connect.
        assertEquals("M60", info[0].name);
        assertEquals(BluetoothReader.ADDRESS, info[0].mac);
    }

    private static Mf60DeviceImpl connect() throws InterruptedException {
        // getInstance hands out the device, and openBluetooth has to run before connect.
        Mf60DeviceImpl device = Mf60DeviceImpl.getInstance(RuntimeEnvironment.getApplication());
        device.openBluetooth(RuntimeEnvironment.getApplication());
        final boolean[] opened = {false};
        device.connect("M60", BluetoothReader.ADDRESS, new ConnectDeviceListener() {
            @Override
            public void openSucc() {
                opened[0] = true;
            }

            @Override
            public void openFail(int code, String message) {
            }
        });
        BluetoothReader.await(() -> opened[0]);
        return device;
    }

    /** The card type the wait reports: 1 swiped, 0 chip. */
    private static int waitForCard(Mf60DeviceImpl device) throws InterruptedException {
        SwipeCardBean swipe = new SwipeCardBean();
        swipe.amount = "100";
        swipe.timeout = 30;
        // The -1 stays until onSuccess replaces it, since both card types the test expects are
        // non-negative.
        final int[] kind = {-1};
        device.waitForCard(swipe, new WaitCardListener() {
            @Override
            public void onSuccess(int cardType) {
                kind[0] = cardType;
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        BluetoothReader.await(() -> kind[0] != -1);
        return kind[0];
    }
}
