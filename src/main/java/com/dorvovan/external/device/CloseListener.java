/*
 * Receives the outcome of WakeListener's stop-scan command and clears the device's scanning flag
 * whatever the result code is.
 */
package com.dorvovan.external.device;

import com.dorvovan.common.Logger2;
import protocol.FrameListener;

class CloseListener implements FrameListener {
    final WakeListener wake;

    CloseListener(WakeListener wake) {
        this.wake = wake;
    }

    @Override
    public void onFrame(int i, byte[] bytes) {
        wake.device.scanning = false;
        Logger2.debug("close = {}",i);
    }
}
