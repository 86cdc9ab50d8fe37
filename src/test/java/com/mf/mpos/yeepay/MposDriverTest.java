/*
 * Connects MposDriver to a simulated M60 over Robolectric's Bluetooth socket and checks the device
 * it hands back. One test checks that the device is not reported as an MP device when no device
 * name has been cached. The other reads a swiped card and checks that it is not an IC card and
 * that its account number matches. Both tests depend on connectBluetooth and readCard calling
 * their callbacks before returning, because the results are read straight afterwards.
 */
package com.mf.mpos.yeepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mf.mpos.sim.BluetoothReader;
import com.mf.mpos.sim.SimulatedMfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import posapi.CardInfo;
import posapi.ConnectCallback;
import posapi.MposDeviceApi;
import posapi.ReadListener;

@RunWith(RobolectricTestRunner.class)
public class MposDriverTest {

    @Test
    public void aReaderWithoutACachedNameIsNoMpDevice() throws Exception {
        BluetoothReader.attach();
        MposDeviceApi device = connect();

        assertFalse(device.isMpBluetooth());
        assertFalse(device.isMpDevice());
    }

    @Test
    public void connectsAndReadsASwipedCard() throws Exception {
        SimulatedMfReader reader = BluetoothReader.attach();
        MposDeviceApi device = connect();

        // The card is swiped before readCard, so the reader already holds the track data when the
        // read starts.
        reader.swipe(BluetoothReader.CARD);
        final CardInfo[] card = {null};
        device.newCardReader().readCard(30, 1, new ReadListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onReadCardSuccess(CardInfo cardInfo) {
                card[0] = cardInfo;
            }

            @Override
            public void onPartialCard(CardInfo cardInfo) {
            }

            @Override
            public void onCardInserted(CardInfo cardInfo) {
            }

            @Override
            public void onFailure() {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onSwipeError() {
            }

            @Override
            public void onTimeout() {
            }
        });
        // card[0] is read right after readCard returns, so the read must complete on the calling
        // thread.
        assertFalse(card[0].isIcCard());
        assertEquals("6222021234567890", card[0].getAccount());
    }

    /**
     * Returns whatever onDeviceConnected stored before connectBluetooth returned. It returns null
     * if the callback comes later or the connection fails.
     */
    private static MposDeviceApi connect() {
        final MposDeviceApi[] device = {null};
        new MposDriver(RuntimeEnvironment.getApplication()).connectBluetooth(BluetoothReader.ADDRESS, new ConnectCallback() {
            @Override
            public void onDeviceConnected(MposDeviceApi d) {
                device[0] = d;
            }

            @Override
            public void onConnectFailed(String reason) {
            }

            @Override
            public void onClosed() {
            }
        });
        return device[0];
    }
}
