/*
 * Contract for the connection controller used by the services. In AriaHttpService, init and
 * release surround each successful call, and every failure is passed to handleError, which may
 * throw to end a retry loop. A listener set through setListener exposes the same init, release,
 * connect and stop operations.
 */
package com.sdk.common.services.aria;

import android.content.Context;

import com.torrovik.common.BaseException;
import com.sdk.common.services.aria.remoteconfig.RemoteConfig;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.ConnectType;
import com.sdk.common.services.entities.Protocol;

public interface ServiceController {


    interface ServiceListener {
        void init(Context context) throws BaseException;
        void release(Context context) throws BaseException;
        void connect(Context context, String host, AddressType addressType, String port, Protocol protocol, ConnectType connectType) throws BaseException;
        void stop();
    }

    void setListener(ServiceListener listener);

    void init(Context context) throws BaseException;

    void start();

    void stop();

    void connect(Context context, String host, AddressType addressType, String port, Protocol protocol, ConnectType connectType) throws BaseException;

    RemoteConfig getRemoteConfig();

    void release(Context context);

    void handleError(Context context, BaseException e) throws BaseException;
}
