/*
 * Builds a Retrofit proxy of a remote service interface on an OkHttp client, runs calls through
 * it, and turns their failures into error codes. The ServiceController drives the lifecycle
 * through the listener set in the constructor. Init creates the client once, release rebuilds it,
 * connect resets it and stores a new API address, and stop cancels calls and drops the proxy.
 * Building reads timeouts, URL and connection type from the controller's remote config, adds TLS
 * with the device key for https URLs, and can bind sockets to one network. The shared state is
 * remoteService, guarded by serviceLock: execute and downloadFile throw NotInitException while it
 * is null.
 */
package com.sdk.common.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.common.SdkServiceException;
import com.torrovik.utils.logger.Level;
import com.torrovik.utils.logger.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sdk.common.rkl.CertStore;
import com.sdk.common.services.aria.ServiceController;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.ConnectType;
import com.sdk.common.services.entities.Protocol;
import com.sdk.common.utils.CertConverter;
import com.sdk.common.utils.RandomUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import codec.HexConverter;
import codes.ErrorCode;
import crypto.CertificateReadException;
import exceptions.PrivateKeyException;
import errors.RemoteCallException;
import errors.ServiceException;
import initialization.NotInitException;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.internal.connection.RouteException;
import okhttp3.internal.http2.ConnectionShutdownException;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.exception.ExceptionUtils;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * T_REMOTE_SERVICE is the Retrofit interface type; its Class object is kept so createService can
 * pass it to retrofit.create.
 */
public abstract class BaseRemoteServiceClient<T_REMOTE_SERVICE> {
    protected final String tag = this.getClass().getCanonicalName();

    /**
     * Runs inside the base constructor after the listener is registered, so subclass field
     * initializers have not run yet when it executes.
     */
    public abstract void initService();

    protected final ServiceController connectionManager;
    /**
     * Null until createService runs and again after reset; read and written under serviceLock.
     */
    protected T_REMOTE_SERVICE remoteService = null;


    /**
     * Kept so reset can cancel every queued and running call of the current client.
     */
    private OkHttpClient httpClient;

    /**
     * Manager and callback of the last network request made by bindNetwork, kept so
     * releaseNetworkRequest can unregister it.
     */
    private ConnectivityManager networkConnMgr;
    private ConnectivityManager.NetworkCallback networkCallback;

    private final Class<T_REMOTE_SERVICE> serviceClass;
    private final Object serviceLock = new Object();//sync remoteService "get" and "set"

    /**
     * Polled by downloadFile before each 4096-byte read; returning true stops the copy, keeps the
     * partial file and still reports success.
     */
    public interface Canceller {
        boolean cancelled();
    }

    /**
     * May return null, in which case Retrofit is built without a Gson converter.
     */
    protected abstract Gson createGson();

    protected BaseRemoteServiceClient(Class<T_REMOTE_SERVICE> serviceClass, ServiceController connectionManager) {
        this.serviceClass = serviceClass;
        this.connectionManager = connectionManager;

       // The controller calls back into these methods. Init and release build under serviceLock;
       // connect relies on reloadService taking the same lock.
       connectionManager.setListener(new ServiceController.ServiceListener() {
            @Override
            public void init(Context c) throws SdkServiceException {
                synchronized (serviceLock) {
                    // Builds only when no proxy exists, so repeated init calls keep the current
                    // client.
                    if (remoteService == null) {
                        createService(c);
                    }
                }
            }

            @Override
            public void release(Context c) throws SdkServiceException {
                synchronized (serviceLock) {
                    // This stop is the listener's own stop, which calls reset, so release cancels
                    // calls and unregisters the network before building a fresh client.
                    stop();
                    createService(c);
                }
            }

            @Override
            public void connect(Context c, String address, AddressType type, String port, Protocol protocol, ConnectType connectType) throws SdkServiceException {
                reloadService(c, address, type, port, protocol, connectType);
            }

            @Override
            public void stop() {
                reset();
            }
        });

        initService();
    }

    /**
     * Looks up the exact runtime class, not the inheritance chain. An IllegalStateException is not
     * a key, so it falls back to NETWORK even though RuntimeException is listed. A plain
     * SSLException maps to SSL, while each listed subclass gets its own code.
     */
    private ErrorCode toErrorType(Exception ex) {
        HashMap<Class<? extends Exception>, ErrorCode> exceptionMapping = new HashMap<Class<? extends Exception>, ErrorCode>() {
            {
                put(ConnectException.class, ErrorCode.CONNECTION);
                put(SocketTimeoutException.class, ErrorCode.SOCKET_TIMEOUT);
                put(SocketException.class, ErrorCode.SOCKET);
                put(RouteException.class, ErrorCode.ROUTE);
                put(RuntimeException.class, ErrorCode.RUNTIME);
                put(UnknownHostException.class, ErrorCode.UNKNOWN_HOST);
                put(SSLPeerUnverifiedException.class, ErrorCode.SSL_PEER_UNVERIFIED);
                put(SSLHandshakeException.class, ErrorCode.SSL_HANDSHAKE);
                put(SSLProtocolException.class, ErrorCode.SSL_PROTOCOL);
                put(SSLException.class, ErrorCode.SSL);
                put(UnknownServiceException.class, ErrorCode.UNKNOWN_SERVICE);
                put(ConnectionShutdownException.class, ErrorCode.CONNECTION_SHUTDOWN);
                put(JsonParseException.class, ErrorCode.JSON_SYNTAX);
                put(ServiceException.class, ErrorCode.ARIA_INCORRECT_MAC);
        }
        };

        if (exceptionMapping.containsKey(ex.getClass())) {
            return exceptionMapping.get(ex.getClass());
        }

        return ErrorCode.NETWORK;
    }

    /**
     * Returns null when TLS setup throws a security exception; configureSsl then leaves the
     * builder's socket factory unchanged.
     */
    private SSLContext createSslContext(Context context) {
        SSLContext sslContext = null;
        try {
            TrustManager[] trustManagers = createTrustManagers(context);
            KeyManager[] keyManagers = createKeyManagers(context);

            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagers, null);
        } catch (GeneralSecurityException ex) {
            ex.printStackTrace();
        }
        return sslContext;
    }

    /**
     * Needs keyPassword set first, as configureSsl does. The store holds the device private key
     * with the client certificate under alias "0". If the key cannot be loaded, the store stays
     * empty and the factory yields key managers without a client key.
     */
    private KeyManager[] createKeyManagers(Context context) throws GeneralSecurityException {
        char[] password = keyPassword.toCharArray();
        KeyStore keyStore = createKeyStore(password);

        try {
            PrivateKey privateKey = CertConverter.toPrivateKey(AbstractTerminal.getInstance()
                    .getCryptoDevice().getRKL().getPrivateKey(context));
            Certificate javaCertificate = CertConverter.toJavaCertificate(CertStore.getClientCertificate(context));
            keyStore.setKeyEntry("0", privateKey, password, new Certificate[]{javaCertificate});
        } catch (LoadPrivateKeyException e) {
            Logger.instance().w(tag, "Key manager failed to load private key. Load new certificates.");
        } catch (KeyStoreException | PrivateKeyException e){
            Logger.instance().w(tag, "While loading private key has happened exception: " + Log.getStackTraceString(e));
        }

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);

        return keyManagerFactory.getKeyManagers();
    }

    /**
     * Puts only the CertStore trusted certificate in the store, under alias "0"; if it cannot be
     * read, the store is left without entries.
     */
    private TrustManager[] createTrustManagers(Context context) throws GeneralSecurityException {
        char[] password = keyPassword.toCharArray();
        KeyStore keyStore = createKeyStore(password);
        try {
            keyStore.setCertificateEntry("0", CertConverter.toJavaCertificate(CertStore.getTrustedCertificate(context)));
        } catch (CertificateReadException e) {
            e.printStackTrace();
        }

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, password);

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);

        return trustManagerFactory.getTrustManagers();
    }

    /**
     * Loading with a null stream creates an empty in-memory store, so no data is read and the
     * IOException is not expected.
     */
    private KeyStore createKeyStore(char[] password) throws GeneralSecurityException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, password);
            return keyStore;
        } catch (IOException e) {
            //Because of load(null, password) call
            throw new AssertionError(e);
        }
    }

    private void configureSsl(Context context, OkHttpClient.Builder builder) {

        // A fresh random 16-byte password, hex encoded to 32 characters, is set before both
        // managers are built, since both read it. It only protects the in-memory key stores built
        // in this pass.
        keyPassword = HexConverter.toHex(RandomUtils.randomBytes(16));

        SSLContext sslContext = createSslContext(context);

        X509TrustManager trustManager = null;

        // A second set of trust managers is built because OkHttp takes the X509TrustManager next
        // to the socket factory; the first entry is used.
        try {
            TrustManager[] trustManagers = createTrustManagers(context);
            if(trustManagers != null && trustManagers.length > 0) {
                trustManager = (X509TrustManager)trustManagers[0];
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        // If either part failed, no custom TLS is set and the client keeps OkHttp's default socket
        // factory.
        if(sslContext != null && trustManager != null) {
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        }
    }

    /**
     * Empty until configureSsl runs; createKeyManagers and createTrustManagers depend on it being
     * set by then.
     */
    private String keyPassword = "";

    /**
     * Cancels calls outside the lock, then drops the proxy so execute and downloadFile throw
     * NotInitException until createService runs again. It then releases any bound network request.
     */
    private void reset() {
        if (httpClient != null) {
            httpClient.dispatcher().cancelAll();
        }

        synchronized (serviceLock) {
            if (remoteService != null) {
                remoteService = null;
            }
        }
        releaseNetworkRequest();
    }

    /**
     * Unregistering a callback the system no longer holds throws IllegalArgumentException, which
     * is ignored. The field is cleared either way, so the next bind starts with no request.
     */
    private void releaseNetworkRequest() {
        if (networkConnMgr != null && networkCallback != null) {
            try {
                networkConnMgr.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException ignored) {
            }
        }
        networkCallback = null;
    }

    /**
     * BASIC is returned unchanged. Any other requested level becomes BODY when the logger level is
     * DEBUG or VERBOSE, and BASIC otherwise. So addBodyLoggingInterceptor logs bodies only in
     * those two logger levels.
     */
    private HttpLoggingInterceptor.Level resolveLogLevel(HttpLoggingInterceptor.Level level) {
        if (level == HttpLoggingInterceptor.Level.BASIC) {
            return level;
        }

        Level loggerLevel = Logger.instance().getLoggerSettings().getLevel();
        if (loggerLevel == Level.DEBUG || loggerLevel == Level.VERBOSE) {
            return HttpLoggingInterceptor.Level.BODY;
        }
        return HttpLoggingInterceptor.Level.BASIC;
    }

    /**
     * Order matters: interceptors from the map go in first, then TLS, then network binding, which
     * waits until a network's socket factory is on the builder before build is called. Both
     * timeouts come from the remote config, in seconds.
     */
    private void createService(Context context) throws SdkServiceException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(connectionManager.getRemoteConfig().getConnectionTimeout(), TimeUnit.SECONDS)
                .readTimeout(connectionManager.getRemoteConfig().getReadTimeout(), TimeUnit.SECONDS);

        for (Interceptor interceptor : interceptors.values()) {
            builder.addInterceptor(interceptor);
        }

        String apiUrl = connectionManager.getRemoteConfig().getApiUrl(context);

        // Any URL containing "https:" gets the device TLS setup; other URLs keep OkHttp's
        // defaults.
        if (apiUrl != null && apiUrl.contains("https:")) {
            configureSsl(context, builder);
        }

        ConnectType connectType = connectionManager.getRemoteConfig().getConnectType(context);

        // Can throw before the proxy is assigned, which leaves remoteService null.
        configureConnection(context, connectType, builder);

        httpClient = builder.build();
        Gson gson = createGson();

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder()
                .baseUrl(connectionManager.getRemoteConfig().getApiUrl(context))
                .client(httpClient);

        if (gson != null) {
            retrofitBuilder.addConverterFactory(GsonConverterFactory.create(createGson()));
        }

        Retrofit retrofit = retrofitBuilder.build();

        synchronized (serviceLock) {
            remoteService = retrofit.create(serviceClass);
        }
    }

    /**
     * GSM, WIFI and ETHERNET throw CONNECTION_TYPE_UNAVAILABLE when their availability check
     * fails, and otherwise bind sockets to that transport. PCH only adds an ASAPInterceptor. ANY
     * and any other value leave routing to the system.
     */
    private void configureConnection(Context context, ConnectType connectType, OkHttpClient.Builder builder) throws RemoteCallException {
        Logger.instance().d(tag, "init connection type: " + connectType.name());

        switch (connectType) {
            case GSM:
                if (isGsmAvailable(context)) {
                    bindNetwork(context, ConnectivityManager.TYPE_MOBILE, builder);
                } else {
                    throw new RemoteCallException(ErrorCode.CONNECTION_TYPE_UNAVAILABLE);
                }
                break;

            case WIFI:
                if (isWifiAvailable(context)) {
                    bindNetwork(context, ConnectivityManager.TYPE_WIFI, builder);
                } else {
                    throw new RemoteCallException(ErrorCode.CONNECTION_TYPE_UNAVAILABLE);
                }
                break;

            case ETHERNET:
                if (isEthernetAvailable(context)) {
                    bindNetwork(context, NetworkCapabilities.TRANSPORT_ETHERNET, builder);
                } else {
                    throw new RemoteCallException(ErrorCode.CONNECTION_TYPE_UNAVAILABLE);
                }
                break;

            case PCH:
                // Added after the interceptors from the map, so it runs after them in OkHttp's
                // application chain.
                builder.addInterceptor(new ASAPInterceptor(true));
                break;

            case ANY:
            default:
                break;
        }
    }

    /**
     * Blocks up to 5 seconds for the system to offer a matching network. Any earlier request is
     * released first, so this instance holds at most one callback. The callback stays registered
     * after return, until reset or the next bind.
     */
    private void bindNetwork(Context context, int type, OkHttpClient.Builder builder) throws RemoteCallException {
        final CountDownLatch latch = new CountDownLatch(1);
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        networkRequestBuilder.addTransportType(type);
        releaseNetworkRequest();
        networkConnMgr = connMgr;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Logger.instance().d(tag, "ConnectionType: " + connectionTypeName(type) + " onAvailable");
                // Runs on a system thread. The latch keeps bindNetwork waiting until this socket
                // factory is on the builder, because createService builds the client right after
                // bindNetwork returns.
                builder.socketFactory(network.getSocketFactory());
                latch.countDown();
            }

            @Override
            public void onLost(Network network) {
                Logger.instance().d(tag, "ConnectionType: " + connectionTypeName(type) + " onLost");
            }
        };
        connMgr.requestNetwork(networkRequestBuilder.build(), networkCallback);

        try {
            // If no network arrives within 5 seconds this throws CONNECTION_TYPE_UNAVAILABLE, and
            // the request remains registered.
            if (!latch.await(5, TimeUnit.SECONDS)) {
                throw new RemoteCallException(ErrorCode.CONNECTION_TYPE_UNAVAILABLE);
            }
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Used only to build log text.
     */
    private String connectionTypeName(int type) {

        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectType.WIFI.name();

            case ConnectivityManager.TYPE_MOBILE:
                return ConnectType.GSM.name();

            case NetworkCapabilities.TRANSPORT_ETHERNET:
                return ConnectType.ETHERNET.name();

            default:
                return "UNDEFINED";
        }
    }

    /**
     * Checks whether the SIM card is ready.
     *
     * @return true if the SIM state is ready
     */
    private static boolean isGsmAvailable(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getSimState() == telephonyManager.SIM_STATE_READY;
    }

    private static boolean isWifiAvailable(Context context) {
        return isNetworkTypeConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    private static boolean isEthernetAvailable(Context context) {
        return isNetworkTypeConnected(context, ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * Checks only the active network: with Wi-Fi connected but Ethernet active, a WIFI check
     * returns false.
     */
    private static boolean isNetworkTypeConnected(Context context, int networkType) {
        boolean result = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == networkType) {
            result = true;
        }

        return result;
    }

    /**
     * Holds serviceLock so no call can create a request on the old proxy while the URL changes. No
     * new client is built here: remoteService stays null until the controller's init reaches the
     * listener, which then builds with the updated URL.
     */
    public void reloadService(Context context, String address, AddressType type, String port, Protocol protocol, ConnectType connectType) throws SdkServiceException {
        synchronized (serviceLock) {
            Logger.instance().d(tag,
                    String.format("Reload RemoteService. Address: %s type: %s port: %s protocol: %s connectType: %s", address, type, port, protocol, connectType));
            reset();
            connectionManager.getRemoteConfig().updateApiUrl(context, address, type, port, protocol, connectType);
        }
    }

    /**
     * ANY leaves the choice of network to the system.
     */
    public void reloadService(Context context, String address, AddressType type, String port, Protocol protocol) throws SdkServiceException {
        reloadService(context, address, type, port, protocol, ConnectType.ANY);
    }

    /**
     * Subclasses override create to return a call on remoteService; it runs under serviceLock, so
     * the proxy cannot be swapped while the call is made. The default returns null, which makes
     * execute return null and downloadFile return false without a request.
     */
    public abstract class CallFactory<T_RESPONSE> {
        protected CallFactory() {
        }

        public Call<T_RESPONSE> create() {
            return null;
        }
    }

    /**
     * The request itself runs outside the lock. An SdkServiceException anywhere in the cause chain
     * is rethrown unchanged, for example one thrown inside an interceptor and wrapped. Any other
     * failure becomes a RemoteCallException with toErrorType's code.
     */
    protected <T_RESPONSE> T_RESPONSE execute(CallFactory<T_RESPONSE> callFactory) throws SdkServiceException {
        Call<T_RESPONSE> call;
        synchronized (serviceLock) {
            if (remoteService == null) {
                throw new NotInitException();
            }
            call = callFactory.create();
        }

        if (call != null) {
            Response<T_RESPONSE> response;
            try {
                response = call.execute();
            } catch (Exception e) {
                int errorIndex = ExceptionUtils.indexOfType(e, SdkServiceException.class);
                if (errorIndex != -1) {
                    Throwable throwable = ExceptionUtils.getThrowables(e)[errorIndex];
                    if (throwable != null) {
                        throw (SdkServiceException) throwable;
                    }
                }

                throw new RemoteCallException(toErrorType(e));
            }

            // A 2xx status with a null body raises EMPTY_RESPONSE. A non-2xx status such as 404
            // raises HTTP_ERROR with the text "404".
            T_RESPONSE result = response.body();
            if (response.isSuccessful()) {
                if (result != null) {
                    return result;
                } else {
                    throw new RemoteCallException(ErrorCode.EMPTY_RESPONSE);
                }
            } else {
                throw new RemoteCallException(ErrorCode.HTTP_ERROR, String.valueOf(response.code()));
            }
        }

        return null;
    }

    /**
     * Returns true only after a full copy or a cancellation. Every failure returns false instead
     * of throwing, including a non-2xx status, a null body or an IO error. With append true bytes
     * are added to an existing file; with false it is overwritten.
     */
    protected boolean downloadFile(CallFactory<ResponseBody> callFactory, String path, String fileName, Canceller canceller, boolean append) throws NotInitException {
        Call<ResponseBody> call;
        synchronized (serviceLock) {
            if (remoteService == null) {
                throw new NotInitException();
            }
            call = callFactory.create();
        }

        if (call != null) {
            try {
                Response<ResponseBody> response = call.execute();
                if (response == null) {
                    return false;
                }

                if (!response.isSuccessful()) {
                    return false;
                }

                ResponseBody body = response.body();
                if (body == null) {
                    return false;
                }

                File file = new File(path, fileName);
                try {
                    if (!file.exists()) {
                        if (!file.createNewFile()) {
                            // The body is closed before each early return once it has been
                            // obtained, so the response is released.
                            body.close();
                            return false;
                        }
                    }
                } catch (IOException e) {
                    body.close();
                    return false;
                }

                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    byte[] fileReader = new byte[4096];

                    inputStream = body.byteStream();
                    outputStream = new FileOutputStream(file, append);

                    while (true) {
                        // cancellation stops reading; what was written so far is kept
                        if (canceller.cancelled()) {
                            break;
                        }

                        int read = inputStream.read(fileReader);
                        if (read == -1) {
                            break;
                        }

                        outputStream.write(fileReader, 0, read);
                    }

                    outputStream.flush();
                    return true;
                } catch (IOException e) {
                    // A read or write error returns false, but bytes already written stay in the
                    // file.
                    return false;
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception ignored) {
                        }
                    }

                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            } catch (IOException e) {
                return false;
            }
        }

        return false;
    }


    /**
     * Keyed by interceptor class name, so adding the same kind twice replaces the first. Entries
     * are applied only when createService builds a client, so later additions need a rebuild.
     */
    private HashMap<String, Interceptor> interceptors = new HashMap<>();

    protected void addLoggingInterceptor(HttpLoggingInterceptor.Level loggingLevel) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(resolveLogLevel(loggingLevel));
        interceptors.put(HttpLoggingInterceptor.class.getCanonicalName(), httpLoggingInterceptor);
    }

    protected void addBodyLoggingInterceptor() {
        addLoggingInterceptor(HttpLoggingInterceptor.Level.BODY);
    }

    protected void addMacInterceptor() {
        MacInterceptor macInterceptor = new MacInterceptor();
        interceptors.put(MacInterceptor.class.getCanonicalName(), macInterceptor);
    }

    protected void addCustomLoggingInterceptor(){
        CustomLoggingInterceptor customLoggingInterceptor = new CustomLoggingInterceptor();
        interceptors.put(CustomLoggingInterceptor.class.getCanonicalName(), customLoggingInterceptor);
    }

    public ServiceController getConnectionManager() {
        return connectionManager;
    }
}
