package com.sdk.common.services;

import android.content.Context;

import com.torrovik.common.SdkServiceException;
import com.sdk.common.services.aria.ServiceController;
import com.sdk.common.services.aria.remoteconfig.ApiConfig;
import com.sdk.common.services.aria.remoteconfig.RemoteConfig;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.ConnectType;
import com.sdk.common.services.entities.Protocol;

public class ConnectionManagerImpl implements ServiceController {

    @Override
    public void setListener(ServiceListener listener) {
        callback = listener;
    }

    @Override
    public void init(Context c) throws SdkServiceException {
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

    }

    @Override
    public void connect(Context context, String address, AddressType type, String port, Protocol protocol, ConnectType connectType) throws SdkServiceException {
        if (callback != null) {
            callback.connect(context, address, type, port, protocol, connectType);
        }
    }

    private final RemoteConfig remoteConfig = new RemoteConfig();
    private ServiceListener callback = null;

    @Override
    public ApiConfig getRemoteConfig() {
        return remoteConfig;
    }

    @Override
    public void handleError(Context context, SdkServiceException sdkServiceException) throws SdkServiceException {

    }
}
