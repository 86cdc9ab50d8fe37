package com.dorvafen.port;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the USB port driver library (com.dorvafen.port): USB serial (CDC) and HID ports
 * named by device path. No USB stack exists under the JVM, so a device is attached in memory
 * (attach) and the host's bytes reach it directly; its replies wait in the port until read.
 */
public class UsbPort {

    private static class Attached {
        final int vid;
        final int pid;
        final PortDevice device;
        UsbPort open;

        Attached(int vid, int pid, PortDevice device) {
            this.vid = vid;
            this.pid = pid;
            this.device = device;
        }
    }

    private static final Map<String, Attached> ports = new LinkedHashMap<>();

    private final String name;
    private final PortDevice device;
    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
    private byte[] pending = new byte[0];
    private int pendingPos = 0;
    private volatile boolean open = true;

    private UsbPort(String name, PortDevice device) {
        this.name = name;
        this.device = device;
    }

    /**
     * Plugs a device in under the path name with the given USB ids.
     */
    public static synchronized void attach(String name, int vid, int pid, PortDevice device) {
        ports.put(name, new Attached(vid, pid, device));
    }

    /**
     * Unplugs the device; an open port then reports closed.
     */
    public static synchronized void detach(String name) {
        Attached a = ports.remove(name);
        if (a != null && a.open != null) {
            a.open.open = false;
        }
    }

    static synchronized List<String> find(int vid, int pid) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Attached> e : ports.entrySet()) {
            if (e.getValue().vid == vid && e.getValue().pid == pid) {
                names.add(e.getKey());
            }
        }
        return names;
    }

    public static synchronized UsbPort open(String name) throws IOException {
        Attached a = ports.get(name);
        if (a == null) {
            throw new IOException("No USB device " + name);
        }
        a.open = new UsbPort(name, a.device);
        return a.open;
    }


    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
    }

    /**
     * Returns the count written, or -1 when the port is closed.
     */
    public int write(byte[] b, int off, int len) {
        if (!open) {
            return -1;
        }
        device.onData(this, b, off, len);
        return len;
    }

    /**
     * Called by the device: bytes for the host.
     */
    public synchronized void deliver(byte[] b) {
        toHost.write(b, 0, b.length);
    }

    public synchronized int available() {
        return pending.length - pendingPos + toHost.size();
    }

    /**
     * Non-blocking: copies up to len waiting bytes and returns the count (0 when none).
     */
    public synchronized int read(byte[] b, int off, int len) {
        if (pendingPos == pending.length) {
            pending = toHost.toByteArray();
            pendingPos = 0;
            toHost.reset();
        }
        int n = Math.min(len, pending.length - pendingPos);
        System.arraycopy(pending, pendingPos, b, off, n);
        pendingPos += n;
        return n;
    }
}
