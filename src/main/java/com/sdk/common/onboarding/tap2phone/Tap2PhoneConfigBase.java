/*
 * Subclasses supply the address, the preferences and the Gson instance. The base class builds a
 * Retrofit service for the current address, caches it, runs each call synchronously, and turns
 * failures into two exception types. An IOException becomes CommunicationException; a non-2xx
 * status or an empty body becomes OperationException. The send methods return whatever the CA
 * answered. The process methods also throw OperationException unless RESULT is 0.
 */
package com.sdk.common.onboarding.tap2phone;

import android.content.Context;

import com.google.gson.Gson;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.services.aria.BaseTerminalService;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.Protocol;
import com.torrovik.utils.logger.Logger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import communication.CommunicationException;
import errors.OperationException;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A client of the certification authority: the calls of the service interface, made with Retrofit
 * at the address the subclass's settings give, with its timeouts (seconds) and JSON.
 */
public abstract class Tap2PhoneConfigBase {
    /**
     * getClass() gives the runtime subclass, so log lines name the concrete settings class.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * The timeouts are read only when service() builds a new client. Changing them takes effect
     * only at the first build or after the address changes.
     */
    protected long connectTimeout = 30;
    protected long readTimeout = 30;

    private final Class<Tap2PhoneService> serviceClass;
    /**
     * The cached proxy. serviceAddress is the address it was built for; both are read and written
     * only inside the synchronized service().
     */
    private Tap2PhoneService service;
    private String serviceAddress;

    protected Tap2PhoneConfigBase(Class<Tap2PhoneService> serviceClass) {
        this.serviceClass = serviceClass;
    }

    public abstract String getDefaultIp(Context context);

    public abstract String getDns(Context context);

    public abstract AddressType getAddressType(Context context);

    public abstract String getPort(Context context);

    public abstract Protocol getProtocol(Context context);

    /** The CA's base address, "protocol://host:port". */
    public abstract String getAddress(Context context);

    protected abstract void saveSettings(Context context, String address, AddressType addressType, String port,
                                         Protocol protocol);

    /**
     * The converter built from this Gson both writes the request objects and reads
     * CAT2PResponseMessage, so its settings apply in both directions.
     */
    protected abstract Gson createGson();

    protected abstract String readPref(Context context, String key, String def);

    protected abstract String readPref(Context context, String key);

    protected abstract BaseTerminalService.ServiceType getServiceType();

    /** The CA's answer to the init, whatever its result. */
    public CAT2PResponseMessage sendInit(Tap2PhoneInitRequest initRequestMessage)
            throws OperationException, CommunicationException {
        // Blocks the calling thread for up to the connect and read timeouts. service() runs on
        // every send, so a new address in the settings is picked up by the next call.
        return execute(service().init(initRequestMessage));
    }

    /** The init's answer; OperationException when the CA refused it. */
    public CAT2PResponseMessage processInit(Tap2PhoneInitRequest initRequestMessage)
            throws OperationException, CommunicationException {
        // Accepts only RESULT 0. Because CAT2PResponseMessage defaults result to -1, an answer
        // that has no RESULT counts as a refusal.
        return accepted(sendInit(initRequestMessage));
    }

    public CAT2PResponseMessage sendCert(Tap2PhoneCertRequest certRequestMessage)
            throws OperationException, CommunicationException {
        return execute(service().cert(certRequestMessage));
    }

    public CAT2PResponseMessage processCert(Tap2PhoneCertRequest certRequestMessage)
            throws OperationException, CommunicationException {
        return accepted(sendCert(certRequestMessage));
    }

    /** Built again when the address in the settings changed. */
    private synchronized Tap2PhoneService service() {
        Context context = StateRouter.getInstance().getGlobalManager().getContextHolder().getContext();
        // getAddress must not return null, since the equals check below would then throw.
        String address = getAddress(context);
        // A plain string comparison: "host:8443" and "host:8443/" count as different and cause a
        // rebuild.
        if (service == null || !address.equals(serviceAddress)) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                    .readTimeout(readTimeout, TimeUnit.SECONDS)
                    .build();
            service = new Retrofit.Builder()
                    .baseUrl(address.endsWith("/") ? address : address + "/")
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(createGson()))
                    .build()
                    .create(serviceClass);
            // Recorded only after the build succeeds. If Retrofit throws, the previous service and
            // address stay in place.
            serviceAddress = address;
        }
        return service;
    }

    private CAT2PResponseMessage execute(Call<CAT2PResponseMessage> call)
            throws OperationException, CommunicationException {
        Logger.instance().d(TAG, getServiceType() + " POST " + call.request().url());
        Response<CAT2PResponseMessage> response;
        try {
            // A synchronous execute. Each send gets a fresh Call from the service, so no Call is
            // executed twice.
            response = call.execute();
        } catch (IOException e) {
            Logger.instance().e(TAG, "CA not reachable: " + e.getMessage());
            // Only the IOException's message is logged; the cause is not attached to the thrown
            // exception.
            throw new CommunicationException();
        }
        // An HTTP error, or a success with an empty body (for example 204), is reported as
        // OperationException, not CommunicationException.
        if (!response.isSuccessful() || response.body() == null) {
            Logger.instance().e(TAG, "CA answered HTTP " + response.code());
            throw new OperationException();
        }
        return response.body();
    }

    private CAT2PResponseMessage accepted(CAT2PResponseMessage message) throws OperationException {
        if (!message.isSuccess()) {
            Logger.instance().e(TAG, "CA refused: " + message.getMessage());
            throw new OperationException();
        }
        return message;
    }
}
