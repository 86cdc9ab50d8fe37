/*
 * Drives LefuBluetoothApi against a simulated reader. Each callback interface is proxied by
 * BluetoothReader.listener into one calls map, keyed by method name with the arguments of each
 * call. The tests cover connecting, then waiting for a swipe and reading plain track data, loading
 * a double-length master key, and reading chip data after shutdown, which reports onError.
 */
package com.mf.mpos.lefu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.mf.mpos.sim.BluetoothReader;
import com.mf.mpos.sim.SimulatedMfReader;
import com.xinguodu.ddiinterface.Crypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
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
        // onKey is already recorded when connect returns.
        assertTrue(calls.containsKey("onKey"));

        reader.swipe(BluetoothReader.CARD);
        // The arguments are a magnetic-card wait for amount "100" with timeouts of "60" and 60.
        api.waitForCard(CardType.MAGNETIC_CARD, "100", "60", 60, BluetoothReader.listener(ParamCallback.class, calls));
        // The detected card comes through onParams as MAGNETIC_CARD.
        assertArrayEquals(new Object[]{DetectedCard.MAGNETIC_CARD}, calls.get("onParams"));
        api.getTrackDataPlain(BluetoothReader.listener(DetailCallback.class, calls));
        // onDetail gets three strings, and only the middle one holds track 2 here. The first and
        // third are empty.
        assertArrayEquals(new Object[]{"", "6222021234567890D2512201", ""}, calls.get("onDetail"));
    }

    @Test
    public void loadsBothHalvesOfADoubleLengthMasterKey() throws Exception {
        BluetoothReader.attach();
        Map<String, Object[]> calls = new ConcurrentHashMap<>();
        LefuBluetoothApi api = new LefuBluetoothApi(RuntimeEnvironment.getApplication());
        ConnectionParams params = new ConnectionParams();
        params.setDeviceName(BluetoothReader.ADDRESS);
        api.connect(params, BluetoothReader.listener(KeyCallback.class, calls));

        // The key is 16 bytes, double length.
        byte[] key = {61, 64, 30, 100, -22, -124, -48, -57, -41, -78, -2, -13, 114, 116, 47, 3};
        // copyOf pads the key to 20 bytes with zeros. The last 4 are then overwritten with the
        // first 4 bytes of its DES check value, giving the key in bytes 0 to 15 and the check in
        // bytes 16 to 19.
        byte[] data = Arrays.copyOf(key, 20);
        System.arraycopy(Crypto.checkValue(Crypto.DES, key), 0, data, 16, 4);
        api.verifyMasterKey((byte) 0, data, BluetoothReader.listener(WaitCallback.class, calls));
        // onWait is recorded when the key load is accepted.
        assertTrue(calls.containsKey("onWait"));
    }

    @Test
    public void readingTheChipDataOfAReaderThatIsGoneReportsTheError() throws Exception {
        BluetoothReader.attach();
        Map<String, Object[]> calls = new ConcurrentHashMap<>();
        LefuBluetoothApi api = new LefuBluetoothApi(RuntimeEnvironment.getApplication());
        ConnectionParams params = new ConnectionParams();
        params.setDeviceName(BluetoothReader.ADDRESS);
        api.connect(params, BluetoothReader.listener(KeyCallback.class, calls));
        // After shutdown the reader is no longer connected.
        api.shutdown(BluetoothReader.listener(StopCallback.class, calls));

        api.readCardData(null, BluetoothReader.listener(SignatureCallback.class, calls));
        // The chip-data read then reports through onError.
        assertTrue(calls.containsKey("onError"));
    }
}
