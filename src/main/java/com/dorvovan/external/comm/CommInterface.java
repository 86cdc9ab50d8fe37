package com.dorvovan.external.comm;

/** A byte link to an external device (serial port, USB). */
public interface CommInterface {

    /** 0 when open. */
    int open();

    /** The number of bytes written, or a negative error. */
    int write(byte[] data, int len);

    /** The number of bytes read (0 for none yet), or a negative error. */
    int read(byte[] buffer, int len);

    void clear();

    void close();

    /** Stops a read or write in progress; nothing to stop by default. */
    default void cancel() {
    }
}
