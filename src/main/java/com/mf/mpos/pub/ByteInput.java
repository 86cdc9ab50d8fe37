package com.mf.mpos.pub;

import java.io.IOException;

public interface ByteInput {

    /**
     * Sets an offset and count before reading.
     */
    void configure(int offset, int count);

    int read(byte[] buffer, int offset, int count) throws IOException;
    int readByte() throws IOException;
}
