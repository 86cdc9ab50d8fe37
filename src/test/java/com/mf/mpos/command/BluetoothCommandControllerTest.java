package com.mf.mpos.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mf.mpos.sim.BluetoothReader;
import com.mf.mpos.sim.SimulatedMfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCommandControllerTest {

    @Test
    public void connectsAndReadsTheCardNumberOfASwipedCard() throws Exception {
        SimulatedMfReader reader = BluetoothReader.attach();
        Map<String, Object[]> calls = new ConcurrentHashMap<>();
        BluetoothCommandController controller = BluetoothCommandController.getInstance(
                RuntimeEnvironment.getApplication(), BluetoothReader.listener(DeviceController.class, calls));
        assertEquals(0, controller.connectDevice(BluetoothReader.ADDRESS));

        reader.swipe(BluetoothReader.CARD);
        CommandResult result = controller.readCardNumber();
        assertEquals(0, result.cardStatus);
        assertArrayEquals(new Object[]{"6222021234567890", BluetoothReader.CARD.getTrack2()}, calls.get("sendPair"));
    }
}
