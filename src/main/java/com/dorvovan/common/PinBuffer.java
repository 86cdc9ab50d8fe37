package com.dorvovan.common;

import java.io.ByteArrayOutputStream;

/** The key values of one PIN entry, in the order they were pressed. */
public class PinBuffer {

    private final ByteArrayOutputStream keys = new ByteArrayOutputStream();

    public synchronized void append(byte key) {
        keys.write(key);
    }

    public synchronized void deleteLast() {
        byte[] data = keys.toByteArray();
        if (data.length > 0) {
            keys.reset();
            keys.write(data, 0, data.length - 1);
        }
    }

    public synchronized void clear() {
        keys.reset();
    }

    /** A copy of the keys pressed so far. */
    public synchronized byte[] getBytes() {
        return keys.toByteArray();
    }
}
