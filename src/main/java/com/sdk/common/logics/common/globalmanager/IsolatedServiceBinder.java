/*
 * Binds the isolated service through one shared IsolatedServiceConnection. GlobalManager calls
 * bindService when tap-to-phone mode is on, and other code can reach the connection through
 * getConnection to get the service proxy and its connection state.
 */
package com.sdk.common.logics.common.globalmanager;

import android.content.Context;
import android.content.Intent;

import com.torrovik.tap2phonenative.hal.IsolatedService;
import com.torrovik.utils.logger.Logger;

public class IsolatedServiceBinder {
    private static final String TAG = "IsolatedServiceBinder";
    private static IsolatedServiceBinder instance;

    public static IsolatedServiceBinder getInstance() {
        if (instance == null) {
            instance = new IsolatedServiceBinder();
        }
        return instance;
    }

    public void bindService(Context context) {
        Logger.instance().d(TAG, "Bind IsolatedService");
        Intent serviceIntent = new Intent(context, IsolatedService.class);
        // BIND_AUTO_CREATE starts the service if it is not running. The result arrives later,
        // asynchronously, in the connection's callbacks.
        context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
    }

    private IsolatedServiceConnection connection = new IsolatedServiceConnection();

    public IsolatedServiceConnection getConnection() {
        return connection;
    }
}
