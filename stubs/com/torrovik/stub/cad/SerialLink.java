/*
 * Part of the CAD device stand-in (a certification-authority device on the terminal's RS232
 * port, not available): the loopback serial link to it, a pseudo-terminal pair made by the
 * stand-in native library cadlink (stubs/native/cadlink). The terminal opens getPath() as its
 * serial device; the stand-in reads and writes the other end.
 */
package com.torrovik.stub.cad;

import java.io.Closeable;
import java.io.IOException;

public class SerialLink implements Closeable {
    static {
        System.loadLibrary("cadlink");
    }

    private final int master;
    private final int slave;
    private final String path;

    public SerialLink() throws IOException {
        int[] fds = openPair();
        if (fds == null) {
            throw new IOException("No pseudo-terminal");
        }
        master = fds[0];
        slave = fds[1];
        path = slaveName(master);
    }

    /** The device file of the terminal's end. */
    public String getPath() {
        return path;
    }

    /** Up to len bytes into buffer: the count, 0 when none came within timeoutMs. */
    public int read(byte[] buffer, int len, int timeoutMs) throws IOException {
        int n = read(master, buffer, len, timeoutMs);
        if (n < 0) {
            throw new IOException("Link read failed");
        }
        return n;
    }

    public void write(byte[] data) throws IOException {
        if (write(master, data, data.length) != data.length) {
            throw new IOException("Link write failed");
        }
    }

    @Override
    public void close() {
        close(slave);
        close(master);
    }

    private static native int[] openPair();

    private static native String slaveName(int master);

    private static native int read(int fd, byte[] buffer, int len, int timeoutMs);

    private static native int write(int fd, byte[] buffer, int len);

    private static native void close(int fd);
}
