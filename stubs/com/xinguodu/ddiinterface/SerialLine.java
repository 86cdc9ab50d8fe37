package com.xinguodu.ddiinterface;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in part shared by the simulated terminals' serial ports (N5, Dorvafen, DX8000, T1): a line to
 * the device file that a run property names (e.g. the CAD stand-in's end of its serial link), or,
 * without it, a loopback that gives back what is written.
 */
public final class SerialLine {
    private static final long POLL_MS = 20;

    private final String pathProperty;
    private final ByteArrayOutputStream loop = new ByteArrayOutputStream();
    private FileInputStream in;
    private FileOutputStream out;

    public SerialLine(String pathProperty) {
        this.pathProperty = pathProperty;
    }

    /** False when the named device file can't be opened. */
    public boolean open() {
        String path = System.getProperty(pathProperty);
        if (path != null) {
            try {
                in = new FileInputStream(path);
                out = new FileOutputStream(path);
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    public void write(byte[] data, int length) throws IOException {
        if (out != null) {
            out.write(data, 0, length);
            out.flush();
        } else {
            synchronized (loop) {
                loop.write(data, 0, length);
            }
        }
    }

    /** Up to max bytes that have come, waiting up to waitMs for the first; 0 when none came. */
    public int read(byte[] buffer, int max, long waitMs) throws IOException {
        long deadline = System.currentTimeMillis() + waitMs;
        while (true) {
            if (in != null) {
                int n = Math.min(in.available(), max);
                if (n > 0) {
                    return in.read(buffer, 0, n);
                }
            } else {
                synchronized (loop) {
                    byte[] pending = loop.toByteArray();
                    if (pending.length > 0) {
                        int n = Math.min(pending.length, max);
                        System.arraycopy(pending, 0, buffer, 0, n);
                        loop.reset();
                        loop.write(pending, n, pending.length - n);
                        return n;
                    }
                }
            }
            if (System.currentTimeMillis() >= deadline) {
                return 0;
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
    }

    public void close() {
        try {
            if (in != null) {
                in.close();
                out.close();
            }
        } catch (IOException ignored) {
        }
        in = null;
        out = null;
    }
}
