/*
 * Implements the ServiceController that a remote client registers with. Init, stop and connect are
 * forwarded to the registered listener, and skipped while none is set. Start does nothing, and
 * release only clears the failure counter. It owns one AriaRemoteConfig holding the client's
 * address and settings. handleError counts consecutive errors against a repetition limit read from
 * ConnectionPreferences.
 */
package com.sdk.common.services;

import android.content.Context;

import com.torrovik.common.BaseException;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.services.aria.ServiceController;
import com.sdk.common.services.aria.remoteconfig.AriaRemoteConfig;
import com.sdk.common.services.aria.remoteconfig.RemoteConfig;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.ConnectType;
import com.sdk.common.services.entities.Protocol;
import com.sdk.common.utils.database.preferences.connecton.ConnectionPreferences;

import connection.ConnectionException;

public class ConnectionManagerImpl implements ServiceController {
    private static final String TAG = "ConnectionManagerImpl";

    @Override
    public void setListener(ServiceListener listener) {
        callback = listener;
    }

    @Override
    public void init(Context c) throws BaseException {
        if (callback != null) {
            callback.init(c);
        }
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {
        if (callback != null) {
            callback.stop();
        }
    }

    @Override
    public void release(Context c) {
        failures = 0;
    }

    @Override
    public void connect(Context context, String address, AddressType type, String port, Protocol protocol, ConnectType connectType) throws BaseException {
        if (callback != null) {
            callback.connect(context, address, type, port, protocol, connectType);
        }
    }

    private final RemoteConfig remoteConfig = new AriaRemoteConfig();
    private ServiceListener callback = null;
    /**
     * Reset only by release or when the limit is exceeded.
     */
    private int failures = 0;

    @Override
    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    @Override
    public void handleError(Context context, BaseException e) throws BaseException {
        // The call is repeated the configured number of times, then given up as a lost connection
        failures++;
        // With repetitions set to 2, failures 1 and 2 are logged and return normally. The third
        // exceeds the limit, resets the counter and throws a ConnectionException with the original
        // code, message and cause.
        if (failures > ConnectionPreferences.getInstance().getRepetitions(context)) {
            failures = 0;
            ConnectionException connectionException = new ConnectionException(e.getErrorCode(), e.getMessage());
            connectionException.initCause(e);
            throw connectionException;
        }
        Logger.instance().d(TAG, "Call failed, repeat " + failures + ": " + e);
    }
}
