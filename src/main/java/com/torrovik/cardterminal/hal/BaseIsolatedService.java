/*
 * A service that reports whether it is ready and can be released.
 */
package com.torrovik.cardterminal.hal;

public interface BaseIsolatedService {
    boolean isReady();

    void release();
}
