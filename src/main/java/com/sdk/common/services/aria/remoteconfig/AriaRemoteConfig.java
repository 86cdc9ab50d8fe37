/*
 * Supplies RemoteConfig with the Aria preference keys, defaults and timeouts. With an empty
 * default address and isUseAsDefault false, getApiUrl stays null until updateApiUrl stores an
 * address.
 */
package com.sdk.common.services.aria.remoteconfig;

import com.sdk.common.AppConstants;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.Protocol;

/**
 * The Aria host's address. It has no default address: the SDK config or the settings give it.
 */
public class AriaRemoteConfig extends RemoteConfig {
    private static final long CONNECT_TIMEOUT = 30;
    private static final long READ_TIMEOUT = 60;

    @Override
    protected String getDefaultIp() {
        // Never returned while isUseAsDefault is false.
        return "";
    }

    @Override
    protected AddressType getDefaultAddressType() {
        return AddressType.IP;
    }

    @Override
    protected String getDefaultPort() {
        return "";
    }

    @Override
    protected Protocol getDefaultProtocol() {
        return Protocol.HTTP;
    }

    @Override
    protected boolean isUseAsDefault() {
        // False makes getAddress return the stored value, or "" when nothing is stored.
        return false;
    }

    @Override
    protected String getIpKey() {
        return AppConstants.prefIpKey;
    }

    @Override
    protected String getDnsKey() {
        return AppConstants.prefDnsKey;
    }

    @Override
    protected String getProtocolKey() {
        return AppConstants.prefProtocolKey;
    }

    @Override
    protected String getPortKey() {
        return AppConstants.prefPortKey;
    }

    @Override
    protected String getAddressTypeKey() {
        return AppConstants.prefAddressTypeKey;
    }

    @Override
    protected String getConnectTypeKey() {
        return AppConstants.prefConnectTypeKey;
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
