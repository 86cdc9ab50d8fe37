package com.torrovik.tap2phonenative.hal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service IsolatedServiceBinder binds: answers isActive from the native readiness check and
 * releases the native side when unbound.
 */
public class IsolatedService extends Service {

    private final IIsolatedService.Stub binder = new IIsolatedService.Stub() {
        @Override
        public boolean isActive() {
            return new NativeBridge().isReady();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        new NativeBridge().release();
        return super.onUnbind(intent);
    }
}
