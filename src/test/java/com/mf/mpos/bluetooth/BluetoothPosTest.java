/*
 * Opens a simulated MF reader through the YLBasePos interface that BluetoothPos.init returns, then
 * reads a swiped magnetic card. Each listener result goes into a one-element array, since the
 * anonymous listeners can only capture final locals. BluetoothReader.await then waits until the
 * callback has filled that array.
 */
package com.mf.mpos.bluetooth;

import static org.junit.Assert.assertEquals;

import com.elink.sdk.YLBasePos;
import com.elink.sdk.callback.OpenDeviceListener;
import com.elink.sdk.callback.WaitingCardListener;
import com.elink.sdk.entity.YLBackCardData;
import com.elink.sdk.entity.YLDeviceBaseInfo;
import com.elink.sdk.entity.YLSwipCardInfo;
import com.elink.sdk.enums.YLCardType;
import com.mf.mpos.sim.BluetoothReader;
import com.mf.mpos.sim.SimulatedMfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPosTest {

    @Test
    public void opensTheReaderAndReadsASwipedCard() throws Exception {
        // attach returns the reader the test then swipes cards on.
        SimulatedMfReader reader = BluetoothReader.attach();
        YLBasePos pos = new BluetoothPos().init(RuntimeEnvironment.getApplication());
        YLDeviceBaseInfo device = new YLDeviceBaseInfo();
        // The device is identified by the reader's Bluetooth address.
        device.setDeviceIndentifier(BluetoothReader.ADDRESS);
        final boolean[] opened = {false};
        pos.openDevice(device, new OpenDeviceListener() {
            @Override
            public void openDeviceSucc() {
                opened[0] = true;
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        // Opening reports through the listener, so the test waits for the flag before swiping.
        BluetoothReader.await(() -> opened[0]);

        // The card is swiped before waitingCard, so it is already there when the wait starts.
        reader.swipe(BluetoothReader.CARD);
        YLSwipCardInfo swipe = new YLSwipCardInfo();
        // The swipe is made for an amount of "100".
        swipe.setMoneyNum("100");
        final YLBackCardData[] card = {null};
        pos.waitingCard(swipe, new WaitingCardListener() {
            @Override
            public void onWaitingCardSucc(YLBackCardData cardData) {
                card[0] = cardData;
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        BluetoothReader.await(() -> card[0] != null);
        assertEquals(YLCardType.MAGNETIC, card[0].getYlCardType());
        // The track 2 handed back must equal the track 2 of the card that was swiped.
        assertEquals(BluetoothReader.CARD.getTrack2(), card[0].getTrackDataInfo().getSecondTrack());
    }
}
