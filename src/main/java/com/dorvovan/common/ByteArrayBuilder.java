package com.dorvovan.common;

import java.util.Arrays;

/** A growing byte buffer. */
public class ByteArrayBuilder {

    private byte[] buffer;
    private int length;

    public ByteArrayBuilder(int capacity) {
        buffer = new byte[Math.max(capacity, 16)];
    }

    public ByteArrayBuilder append(byte[] data) {
        if (data == null) {
            return this;
        }
        if (length + data.length > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + data.length));
        }
        System.arraycopy(data, 0, buffer, length, data.length);
        length += data.length;
        return this;
    }

    public void clear() {
        length = 0;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, length);
    }
}
