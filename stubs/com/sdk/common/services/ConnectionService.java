/*
 * Stand-in for the connection service, the client that keeps the terminal's link to the Aria
 * host's side services; their server is not available. connect only logs the address.
 */
package com.sdk.common.services;

import android.content.Context;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.Protocol;

public class ConnectionService {
    private static final String TAG = "ConnectionService";

    public static final ConnectionService INSTANCE = new ConnectionService();

    public void connect(Context context, String host, AddressType addressType, String port, Protocol protocol) {
        Logger.instance().d(TAG, "connect " + AddressFormatter.format(host, port, protocol) + " (" + addressType + ")");
    }
}
