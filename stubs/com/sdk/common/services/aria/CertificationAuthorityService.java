/*
 * Stand-in for the client of the certification authority (CA) service, whose server and
 * protocol are not available. It keeps the CA address in the CA settings and talks to no server.
 */
package com.sdk.common.services.aria;

import android.content.Context;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.services.T2PCARemoteConfig;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.ConnectType;
import com.sdk.common.services.entities.Protocol;

public class CertificationAuthorityService {
    private static final String TAG = "CertificationAuthorityService";

    public static final CertificationAuthorityService INSTANCE = new CertificationAuthorityService();
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public CertificationAuthorityService getInstance() {
            return INSTANCE;
        }
    }

    public void init(Context context, String host, AddressType addressType, String port, Protocol protocol) {
        new T2PCARemoteConfig().updateApiUrl(context, host, addressType, port, protocol, ConnectType.ANY);
        Logger.instance().d(TAG, "CA address " + host + ":" + port + " (" + protocol + ")");
    }

    public void start() {
        Logger.instance().d(TAG, "started");
    }

    public void stop() {
        Logger.instance().d(TAG, "stopped");
    }
}
