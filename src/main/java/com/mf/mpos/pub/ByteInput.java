package com.mf.mpos.pub;

import java.io.IOException;

public interface ByteInput {

    /**
     * Reports progress before each read: done bytes of total have been read so far.
     */
    void onProgress(int total, int done);

    int read(byte[] buffer, int offset, int count) throws IOException;
    int getTotalSize() throws IOException;
}
