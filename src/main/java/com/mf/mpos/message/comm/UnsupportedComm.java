/*
 * Implements CommInterface as a link that never opens. connect logs a warning under the given name
 * and returns false, and isConnected is always false. available, read and write always report 0
 * bytes, so a caller polling this link sees an idle, empty connection instead of an error.
 */
package com.mf.mpos.message.comm;

import android.content.Context;

import com.torrovik.utils.logger.Logger;

/**
 * A link this build has no transport for: it never connects.
 */
abstract class UnsupportedComm implements CommInterface {
    /**
     * Set by the subclass; used both as the log tag and inside the warning text.
     */
    private final String name;

    UnsupportedComm(String name) {
        this.name = name;
    }

    @Override
    public void init(Context context) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean isConnected() {
        return false;
    }

    @Override
    public boolean connect(String address) {
        Logger.instance().w(name, "no " + name + " transport for MF readers in this build");
        return false;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public int available() {
        return 0;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        return 0;
    }

    @Override
    public int write(byte[] buffer, int offset, int length) {
        return 0;
    }

    @Override
    public void flush() {
    }
}
