/*
 * Clears ScannerImpl's remote decode-service reference when the bound service's binder dies, so
 * later scan calls see no service.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import android.os.IBinder;

import com.dorvovan.common.Logger2;

class DeathWatcher implements IBinder.DeathRecipient {
    final ServiceBinder mServiceBinder;

    DeathWatcher(ServiceBinder binder) {
        this.mServiceBinder = binder;
    }

    @Override
    public void binderDied() {
        Logger2.info("set mCameraDecode = null");
        mServiceBinder.mScanner.cameraDecodeService = null;
    }
}
