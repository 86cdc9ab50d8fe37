package com.torrovik.cardterminal.hal.p2000l;

import com.odm.tty.TtyDevice;

/**
 * A serial line of the terminal: the tty device a subclass finds for its port, opened by open.
 */
public abstract class BaseBinder {

    protected TtyDevice mTtyDevice;

    public abstract boolean open() throws Exception;

    protected abstract String getTtyDev();

    /** The bytes written, negative on failure. */
    public int write(byte[] data) {
        return mTtyDevice.ttyWrite(data, data.length);
    }

    /** Up to max bytes into buffer, waiting up to timeout ms for the first; 0 when none came. */
    public int read(byte[] buffer, int max, int timeout) {
        return mTtyDevice.ttyRead(buffer, max, timeout);
    }

    public void close() {
        if (mTtyDevice != null) {
            mTtyDevice.ttyClose();
        }
    }
}
