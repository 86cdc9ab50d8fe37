package com.dorvovan.external;

import com.dorvovan.external.comm.CommInterface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import protocol.Frame;

/**
 * Stand-in for the device SDK's number keyboard protocol (not available here): commands go to the
 * keyboard as frames of the external-device protocol (protocol.Frame) and its answer echoes
 * their command and code; key reports come unasked, as frames of command 0x16 holding 4 bytes
 * (01 21 00 key).
 */
public class KeyProtocol {

    public static final byte KEY_REPORT = 0x16;
    private static final int POLL_MS = 10;

    private final CommInterface link;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Deque<byte[]> keys = new ArrayDeque<>();

    public KeyProtocol(CommInterface link) {
        this.link = link;
    }

    /** The next frame within the time, null when none came, a frame of code -1 on a link error. */
    private Frame next(long deadline) {
        byte[] buffer = new byte[256];
        while (true) {
            Frame frame = Frame.take(received);
            if (frame != null) {
                return frame;
            }
            int n = link.read(buffer, buffer.length);
            if (n < 0) {
                Frame error = new Frame();
                error.code = -1;
                return error;
            }
            received.write(buffer, 0, n);
            if (n == 0) {
                if (System.currentTimeMillis() >= deadline) {
                    return null;
                }
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }

    /** A key report (4 bytes) into data: its length, 0 when none came within timeoutMs, -1 on a link error. */
    public synchronized int read(byte[] data, int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (keys.isEmpty()) {
            Frame frame = next(deadline);
            if (frame == null) {
                return 0;
            }
            if (frame.command == 0 && frame.code == -1) {
                return -1;
            }
            if (frame.command == KEY_REPORT && frame.data.length == 4) {
                keys.add(frame.data);
            }
        }
        byte[] report = keys.poll();
        System.arraycopy(report, 0, data, 0, Math.min(report.length, data.length));
        return report.length;
    }

    /**
     * Sends a command and waits for its answer, whose data goes to response (when given): 0, -3
     * when no answer came in time, -1 on a link error or a refusal.
     */
    public synchronized int transceive(byte command, byte code, byte[] data, byte[] response, int timeoutMs) {
        Frame request = new Frame();
        request.head = 0x01;
        request.type = 0x03;
        request.command = command;
        request.code = code;
        request.data = data;
        byte[] bytes = request.encode();
        if (link.write(bytes, bytes.length) != bytes.length) {
            return -1;
        }
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            Frame frame = next(deadline);
            if (frame == null) {
                return -3;
            }
            if (frame.command == KEY_REPORT && frame.data.length == 4) {
                keys.add(frame.data);
            } else if (frame.command == command && frame.code == code) {
                if (response != null) {
                    System.arraycopy(frame.data, 0, response, 0, Math.min(frame.data.length, response.length));
                }
                return frame.status == 0 ? 0 : -1;
            } else if (frame.command == 0 && frame.code == -1) {
                return -1;
            }
        }
    }
}
