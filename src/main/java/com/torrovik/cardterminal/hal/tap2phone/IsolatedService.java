/*
 * Readiness checks and release go to the native bridge, and every call creates a new NativeBridge
 * object.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import com.torrovik.cardterminal.hal.BaseIsolatedService;
import com.torrovik.tap2phonenative.hal.NativeBridge;

public class IsolatedService implements BaseIsolatedService {
    @Override
    public boolean isReady() {
        return new NativeBridge().isReady();
    }

    @Override
    public void release() {
        new NativeBridge().release();
    }
}
