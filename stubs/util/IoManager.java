/*
 * Stand-in for the USB serial driver library's reader loop (not available here): run it on a
 * thread; it reads the port and hands each chunk to the listener until stop() or an error.
 */
package util;

import com.xgd.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;

public class IoManager implements Runnable {

    public interface IoListener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final IoListener listener;
    private volatile boolean running = true;

    public IoManager(UsbSerialPort port, IoListener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (running) {
                int n = port.read(buffer, 200);
                if (n > 0 && running) {
                    listener.onNewData(Arrays.copyOf(buffer, n));
                }
            }
        } catch (IOException e) {
            if (running) {
                listener.onRunError(e);
            }
        }
    }
}
