package com.sdk.common.services.aria.remoteconfig;

import android.content.Context;

import com.sdk.common.services.AddressFormatter;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.ConnectType;
import com.sdk.common.services.entities.Protocol;
import com.sdk.common.utils.database.preferences.PreferenceReader;

/**
 * The address of a remote service, kept in the preferences under the keys a subclass names. A
 * value that is not stored reads as the subclass's default; the default address itself is used
 * only when isUseAsDefault() says so.
 */
public abstract class RemoteConfig implements ApiConfig {

    protected abstract String getDefaultIp();

    protected abstract AddressType getDefaultAddressType();

    protected abstract String getDefaultPort();

    protected abstract Protocol getDefaultProtocol();

    protected abstract boolean isUseAsDefault();

    protected abstract String getIpKey();

    protected abstract String getDnsKey();

    protected abstract String getProtocolKey();

    protected abstract String getPortKey();

    protected abstract String getAddressTypeKey();

    protected abstract String getConnectTypeKey();

    public AddressType getAddressType(Context context) {
        AddressType type = AddressType.lookup(PreferenceReader.read(context, getAddressTypeKey()));
        return type == null ? getDefaultAddressType() : type;
    }

    /**
     * The stored IP or DNS name, as the address type says; "" when none is stored and the default
     * is not to be used.
     */
    public String getAddress(Context context) {
        String key = getAddressType(context) == AddressType.DNS ? getDnsKey() : getIpKey();
        String address = PreferenceReader.read(context, key);
        if (address.isEmpty() && isUseAsDefault()) {
            return getDefaultIp();
        }
        return address;
    }

    public String getPort(Context context) {
        String port = PreferenceReader.read(context, getPortKey());
        return port.isEmpty() ? getDefaultPort() : port;
    }

    public Protocol getProtocol(Context context) {
        Protocol protocol = Protocol.lookup(PreferenceReader.read(context, getProtocolKey()));
        return protocol == null ? getDefaultProtocol() : protocol;
    }

    @Override
    public ConnectType getConnectType(Context context) {
        String connectType = PreferenceReader.read(context, getConnectTypeKey());
        return connectType.isEmpty() ? ConnectType.ANY : ConnectType.valueOf(connectType);
    }

    @Override
    public String getApiUrl(Context context) {
        String address = getAddress(context);
        if (address.isEmpty()) {
            return null;
        }
        return AddressFormatter.format(address, getPort(context), getProtocol(context)) + "/";
    }

    /**
     * Stores the address under the IP or the DNS key, as its type says.
     */
    @Override
    public void updateApiUrl(Context context, String address, AddressType type, String port, Protocol protocol,
                             ConnectType connectType) {
        PreferenceReader.write(context, getAddressTypeKey(), type.name());
        PreferenceReader.write(context, type == AddressType.DNS ? getDnsKey() : getIpKey(), address);
        PreferenceReader.write(context, getPortKey(), port);
        PreferenceReader.write(context, getProtocolKey(), protocol.value());
        PreferenceReader.write(context, getConnectTypeKey(), connectType.name());
    }
}
