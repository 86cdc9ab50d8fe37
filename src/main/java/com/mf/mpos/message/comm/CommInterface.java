package com.mf.mpos.message.comm;

import android.content.Context;

/**
 * One link to a reader. read and available never block and never return a negative count.
 */
public interface CommInterface {
    void init(Context context);

    void destroy();

    boolean isConnected();

    boolean connect(String address);

    void disconnect();

    int available();

    int read(byte[] buffer, int offset, int length);

    int write(byte[] buffer, int offset, int length);

    void flush();
}
