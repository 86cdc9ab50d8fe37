package com.mf.mpos.sim;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * For the partner adapters' tests: a simulated M60 on the other end of Robolectric's Bluetooth
 * socket, and a wait that runs the main looper, where the adapters report.
 */
public final class BluetoothReader {
    public static final String ADDRESS = "00:11:22:33:44:55";

    public static final VirtualCard CARD = new VirtualCard().track2("6222021234567890=2512201").track3("");

    private BluetoothReader() {
    }

    public static SimulatedMfReader attach() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket shadow = shadowOf(socket);
        return SimulatedMfReader.attachBluetooth("M60SN0000000001", shadow.getOutputStreamSink(),
                shadow.getInputStreamFeeder());
    }

    /**
     * A partner app's listener that keeps the arguments of its last call of each method, by name.
     */
    public static <T> T listener(Class<T> type, final Map<String, Object[]> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    calls.put(method.getName(), args == null ? new Object[0] : args);
                    return null;
                }));
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
