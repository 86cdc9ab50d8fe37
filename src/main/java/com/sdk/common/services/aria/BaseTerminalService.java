/*
 * Sends requests and file downloads to a remote host through a native bridge, building the host
 * address from subclass settings on every call. initialize or reloadService must run first to
 * store the application context; without it post throws NotInitException and download returns
 * false. parseResult turns a RemoteResult into a parsed reply or an ExchangeException, checking
 * the transfer code, the HTTP status and the parser output in that order.
 */
package com.sdk.common.services.aria;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.torrovik.common.logger.NativeLogger;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.services.AddressFormatter;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.Protocol;

import codes.ErrorCode;

/**
 * A host reached through the native bridge (tap2phone). The address comes from the settings the
 * subclass reads; with none stored, from the host URI.
 */
public abstract class BaseTerminalService {

    /**
     * The ordinal is what reaches the bridge (ARIA 0, CA 1), so reordering the constants changes
     * the value sent.
     */
    public enum ServiceType {
        ARIA,
        CA
    }

    public interface ResponseParser<T> {
        T parse();
    }

    /**
     * Built from the runtime class, so each subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();

    protected long connectTimeoutSec = 30L;
    protected long writeTimeoutSec = 30L;

    private final NativeAriaBridge bridge = new NativeAriaBridge();
    private Context context;

    protected abstract Gson createGson();

    public abstract String getIpAddress(Context context);

    public abstract String getDnsName(Context context);

    public abstract AddressType getAddressType(Context context);

    public abstract String getPort(Context context);

    public abstract Protocol getProtocol(Context context);

    public abstract String getHostUri(Context context);

    protected abstract void storeConnection(Context context, String address, AddressType addressType, String port,
                                            Protocol protocol);

    protected abstract String readSetting(Context context, String key, String defaultValue);

    protected abstract String readSetting(Context context, String key);

    protected abstract ServiceType getServiceType();

    public void initialize(Context context) {
        // Only the application context is kept, so the service does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Drops the bridge's connections and stores the new address.
     */
    public void reloadService(Context context, String address, AddressType addressType, String port, Protocol protocol) {
        initialize(context);
        Logger.instance().d(TAG, String.format("Reload service. Address: %s type: %s port: %s protocol: %s",
                address, addressType, port, protocol));
        // Connections are dropped before the new address is stored; the next request reads its
        // address from the settings again.
        bridge.shutdown();
        storeConnection(context, address, addressType, port, protocol);
    }

    protected String getAddress(Context context) {
        String host = getAddressType(context) == AddressType.DNS ? getDnsName(context) : getIpAddress(context);
        if (host.isEmpty()) {
            return getHostUri(context);
        }
        return AddressFormatter.format(host, getPort(context), getProtocol(context));
    }

    protected RemoteResult post(String path, String body, ServiceType type) throws initialization.NotInitException {
        if (context == null) {
            throw new initialization.NotInitException();
        }
        String address = getAddress(context);
        // The request and the reply are each logged with the address and path, on either side of
        // the bridge call.
        NativeLogger.post(HttpLogEvent.forRequest(address, path, body, context));
        RemoteResult result = bridge.sendRequest(address, path, body, type.ordinal(), context);
        NativeLogger.post(HttpLogEvent.forResponse(address, path, result, context));
        return result;
    }

    /**
     * Saves the reply to pathWithParams as the file filePath; false when nothing was saved.
     */
    protected boolean download(String pathWithParams, String filePath, ServiceType type) {
        if (context == null) {
            return false;
        }
        return bridge.downloadFile(getAddress(context), pathWithParams, filePath, type.ordinal(), context);
    }

    /**
     * The host turned the terminal away (its certificate or its requests).
     */
    protected boolean isRejected(int httpCode) {
        return httpCode == 401 || httpCode == 403;
    }

    protected <T> T parseResult(RemoteResult result, ResponseParser<T> parser) throws exchange.ExchangeException {
        // A failed transfer is reported first, whatever the HTTP status: curlCode 6 with httpCode
        // 0 gives CONNECTION.
        if (result.curlCode != 0) {
            throw new exchange.ExchangeException(ErrorCode.CONNECTION, "Transfer failed, code " + result.curlCode);
        }
        // Any status but 200 fails, other 2xx codes such as 204 included, and the status becomes
        // the message.
        if (result.httpCode != 200) {
            throw new exchange.ExchangeException(ErrorCode.HTTP_ERROR, String.valueOf(result.httpCode));
        }
        T response;
        try {
            // The parser reads the reply on its own, since result is not passed to it; only
            // JsonParseException becomes JSON_SYNTAX, and other exceptions propagate.
            response = parser.parse();
        } catch (JsonParseException e) {
            throw new exchange.ExchangeException(ErrorCode.JSON_SYNTAX, e.getMessage());
        }
        // A parser returning null, as Gson's fromJson does for empty input, is reported as
        // EMPTY_RESPONSE.
        if (response == null) {
            throw new exchange.ExchangeException(ErrorCode.EMPTY_RESPONSE, "Empty response");
        }
        return response;
    }
}
