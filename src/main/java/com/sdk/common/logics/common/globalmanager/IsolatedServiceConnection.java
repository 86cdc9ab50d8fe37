/*
 * Receives the binding callbacks for the isolated service. It keeps the service interface proxy
 * and a connected flag so that callers can check the state before they use the service.
 */
package com.sdk.common.logics.common.globalmanager;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.torrovik.tap2phonenative.hal.IIsolatedService;
import com.torrovik.utils.logger.Logger;

public class IsolatedServiceConnection implements ServiceConnection {
    private static final String TAG = "IsolatedServiceConnection";
    private IIsolatedService service = null;
    /**
     * A boxed Boolean that starts as false and is changed only by the two callbacks below.
     */
    private Boolean connected = false;

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Wraps the raw binder in the IIsolatedService interface for callers.
        this.service = IIsolatedService.Stub.asInterface(binder);
        this.connected = true;
        Logger.instance().d(TAG, "onServiceConnected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared here; getService still returns the last proxy after a
        // disconnect.
        this.connected = false;
        Logger.instance().d(TAG, "onServiceDisconnected");
    }

    public IIsolatedService getService() {
        return service;
    }

    public Boolean isConnected() {
        return connected;
    }
}
