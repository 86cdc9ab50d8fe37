package com.mf.mpos.async;

/**
 * Receives, on the main thread, what a task of LongTaskRunner returned.
 */
public interface ResultCallback {
    void onResult(Object result);
}
