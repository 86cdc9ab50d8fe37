package com.mf.mpos.lefu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.mf.mpos.sim.BluetoothReader;
import com.mf.mpos.sim.SimulatedMfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class LefuBluetoothApiTest {

    @Test
    public void connectsWaitsForASwipeAndReadsItsTracks() throws Exception {
        SimulatedMfReader reader = BluetoothReader.attach();
        Map<String, Object[]> calls = new ConcurrentHashMap<>();
        LefuBluetoothApi api = new LefuBluetoothApi(RuntimeEnvironment.getApplication());
        ConnectionParams params = new ConnectionParams();
        params.setDeviceName(BluetoothReader.ADDRESS);
        api.connect(params, BluetoothReader.listener(KeyCallback.class, calls));
        assertTrue(calls.containsKey("onKey"));

        reader.swipe(BluetoothReader.CARD);
        api.waitForCard(CardType.MAGNETIC_CARD, "100", "60", 60, BluetoothReader.listener(ParamCallback.class, calls));
        assertArrayEquals(new Object[]{DetectedCard.MAGNETIC_CARD}, calls.get("onParams"));
        api.getTrackDataPlain(BluetoothReader.listener(DetailCallback.class, calls));
        assertArrayEquals(new Object[]{"", "6222021234567890D2512201", ""}, calls.get("onDetail"));
    }
}
