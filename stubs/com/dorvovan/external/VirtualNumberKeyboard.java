package com.dorvovan.external;

import com.dorvovan.external.comm.CommInterface;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import protocol.Frame;

/**
 * Stand-in for the external number keyboard with its display (a device, not rebuilt here), seen
 * through its link: it shows the lines it is sent, answers its version, takes the key beep and
 * indicator settings, and reports the keys that a test or a run presses (pressKeys: digits, E for
 * Enter, X for Cancel).
 */
public class VirtualNumberKeyboard implements CommInterface {

    private static final byte[] VERSION = {0x01, 0x00, 0x00, 0x02};

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final Map<Integer, String> lines = new HashMap<>();
    private boolean open;

    @Override
    public synchronized int open() {
        open = true;
        return 0;
    }

    /** The text on a display line (1 and up), null when it is empty. */
    public synchronized String line(int line) {
        return lines.get(line);
    }

    public synchronized void pressKeys(String keys) {
        for (char key : keys.toCharArray()) {
            byte value = key == 'E' ? 0x01 : key == 'X' ? 0x02 : (byte) key;
            send(KeyProtocol.KEY_REPORT, (byte) 0, 0, new byte[]{0x01, 0x21, 0x00, value});
        }
    }

    private void send(byte command, byte code, int status, byte[] data) {
        Frame frame = new Frame();
        frame.head = 0x01;
        frame.type = 0x03;
        frame.command = command;
        frame.code = code;
        frame.status = (byte) status;
        frame.data = data;
        byte[] bytes = frame.encode();
        sent.write(bytes, 0, bytes.length);
    }

    @Override
    public synchronized int write(byte[] data, int len) {
        if (!open) {
            return -1;
        }
        received.write(data, 0, len);
        Frame request;
        while ((request = Frame.take(received)) != null) {
            byte[] d = request.data;
            int op = d.length >= 4 && d[0] == 0x01 && d[1] == 0x20 ? d[3] : -1;
            byte[] answer = Arrays.copyOf(d, Math.min(4, d.length));
            int status = 0;
            if (op == 0x01 && d.length >= 5) {
                lines.clear();
            } else if (op == 0x02 && d.length >= 7) {
                lines.put(d[4] + 1, new String(d, 7, d.length - 7));
            } else if (op == 0x04) {
                answer = Arrays.copyOf(answer, 8);
                System.arraycopy(VERSION, 0, answer, 4, 4);
            } else if (op != 0x05 && op != 0x07) {
                status = 1;
            }
            send(request.command, request.code, status, answer);
        }
        return len;
    }

    @Override
    public synchronized int read(byte[] buffer, int len) {
        if (!open) {
            return -1;
        }
        byte[] pending = sent.toByteArray();
        int n = Math.min(len, pending.length);
        System.arraycopy(pending, 0, buffer, 0, n);
        sent.reset();
        sent.write(pending, n, pending.length - n);
        return n;
    }

    @Override
    public synchronized void clear() {
        received.reset();
        sent.reset();
    }

    @Override
    public synchronized void close() {
        open = false;
    }
}
