/*
 * Supplies RemoteConfig with the CA endpoint defaults (HTTPS, DNS, DEFAULT_IP, port 7777) and the
 * preference keys. These are the same AppConstants keys that Tap2PhoneCaSettings reads and writes,
 * so both classes work on the same stored values. The public constants also serve as
 * Tap2PhoneCaSettings' fallbacks, so changing one here changes both.
 */
package com.sdk.common.services;

import com.sdk.common.AppConstants;
import com.sdk.common.services.aria.remoteconfig.RemoteConfig;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.Protocol;

public class T2PCARemoteConfig extends RemoteConfig {
    public static final Protocol DEFAULT_PROTOCOL = Protocol.HTTPS;
    public static final AddressType DEFAULT_ADDRESS_TYPE = AddressType.DNS;
    public static final String DEFAULT_IP = "t2p-ca.service.example";
    public static final String DEFAULT_PORT = "7777";
    /**
     * These match the 60 that the Tap2PhoneCaSettings constructor sets for its own timeouts.
     */
    private static final long CONNECT_TIMEOUT = 60;
    private static final long READ_TIMEOUT = 60;

    @Override
    protected String getDefaultIp() {
        return DEFAULT_IP;
    }

    @Override
    protected AddressType getDefaultAddressType() {
        return DEFAULT_ADDRESS_TYPE;
    }

    @Override
    protected String getDefaultPort() {
        return DEFAULT_PORT;
    }

    @Override
    protected Protocol getDefaultProtocol() {
        return DEFAULT_PROTOCOL;
    }

    @Override
    protected boolean isUseAsDefault() {
        return true;
    }

    @Override
    protected String getIpKey() {
        return AppConstants.caPrefIpKey;
    }

    @Override
    protected String getDnsKey() {
        return AppConstants.caPrefDnsKey;
    }

    @Override
    protected String getProtocolKey() {
        return AppConstants.caPrefProtocolKey;
    }

    @Override
    protected String getPortKey() {
        return AppConstants.caPrefPortKey;
    }

    @Override
    protected String getAddressTypeKey() {
        return AppConstants.caPrefAddressTypeKey;
    }

    @Override
    protected String getConnectTypeKey() {
        // Tap2PhoneCaSettings reads and writes each key here except this connect-type key.
        return AppConstants.caPrefConnectTypeKey;
    }

    @Override
    public long getConnectionTimeout() {
        return CONNECT_TIMEOUT;
    }

    @Override
    public long getReadTimeout() {
        return READ_TIMEOUT;
    }
}
