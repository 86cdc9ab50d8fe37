/*
 * Connects YlMposAdapter to a simulated M60 over Robolectric's Bluetooth socket, then reads an
 * inserted card through getCardInfo. Both listeners store their results in one-element arrays,
 * which are asserted right after each call with no wait in between. This requires connect and
 * getCardInfo to report before they return.
 */
package com.mf.mpos.yladapter;

import static org.junit.Assert.assertEquals;

import com.lk.qf.pay.callback.ConnectListener;
import com.lk.qf.pay.callback.GetCardInfoListener;
import com.lk.qf.pay.standard.CardInfo;
import com.mf.mpos.sim.BluetoothReader;
import com.mf.mpos.sim.SimulatedMfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YlMposAdapterTest {

    @Test
    public void connectsAndReadsAnInsertedCard() throws Exception {
        SimulatedMfReader reader = BluetoothReader.attach();
        YlMposAdapter mpos = new YlMposAdapter(RuntimeEnvironment.getApplication());
        final boolean[] connected = {false};
        mpos.connect(BluetoothReader.ADDRESS, new ConnectListener() {
            @Override
            public void onSuccess() {
                connected[0] = true;
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        // connect must call onSuccess before it returns, since nothing waits here.
        assertEquals(true, connected[0]);

        // The card is inserted before the read begins, so getCardInfo finds it at once.
        reader.insert(BluetoothReader.CARD);
        final CardInfo[] card = {null};
        mpos.getCardInfo(60, (byte) 0, 7, 1, 100, 60, new GetCardInfoListener() {
            @Override
            public void onSuccess(CardInfo info) {
                card[0] = info;
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        // The inserted card must come back with card type 1 and the card number from its track 2.
        assertEquals(1, card[0].getCardType());
        assertEquals("6222021234567890", card[0].getCardNo());
    }
}
