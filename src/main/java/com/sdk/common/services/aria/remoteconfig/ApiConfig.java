package com.sdk.common.services.aria.remoteconfig;

import android.content.Context;

import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.ConnectType;
import com.sdk.common.services.entities.Protocol;

/**
 * What a remote service client reads from its config: timeouts in seconds, the base URL and the
 * network to use; updateApiUrl stores a new address.
 */
public interface ApiConfig {

    long getConnectionTimeout();

    long getReadTimeout();

    /**
     * The base URL with a trailing "/", or null while no address is known.
     */
    String getApiUrl(Context context);

    ConnectType getConnectType(Context context);

    void updateApiUrl(Context context, String address, AddressType type, String port, Protocol protocol,
                      ConnectType connectType);
}
