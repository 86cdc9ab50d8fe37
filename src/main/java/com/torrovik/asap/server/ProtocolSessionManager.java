/*
 * Runs the server side of a multi-step protocol. handleRequest reads the state in the request head
 * and passes the request to the INIT, AUTH, XCHG, GETDATAEXCHANGE or SETDATAEXCHANGE handler. Each
 * handler checks the request through a processor object and replies through the configured
 * transport. INIT stores a SessionEntry under an init id. AUTH adds a session key to that same
 * entry and registers it under a token. Later exchange requests find the entry by that token and
 * require init and auth to be no older than eight hours. XCHG replies at once with a stored answer
 * or a wait response, while new requests are processed on a background HandlerThread whose result
 * waits in pendingResponses for the next poll.
 */
package com.torrovik.asap.server;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.annotation.NonNull;

import com.torrovik.asap.Crypto;
import com.torrovik.asap.DefaultAndroidTransport;
import com.torrovik.asap.PrivateKeySlot;
import com.torrovik.asap.Settings;
import com.torrovik.asap.Transport;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.HostData;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.SetDataExchangeRequest;
import com.torrovik.asap.protocol.response.WaitResponse;
import com.torrovik.asap.utils.LogUtils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.Certificate;

public class ProtocolSessionManager {
    /**
     * 1000 * 60 * 60 * 8 = 28,800,000 ms, which is eight hours and fits in int arithmetic.
     * isAuthFresh treats an elapsed time equal to this as still fresh.
     */
    private static final long authLifetimeMs = 1000 * 60 * 60 * 8;
    /**
     * Same eight-hour limit, measured from the entry's init time by isInitFresh.
     */
    private static final long initLifetimeMs = 1000 * 60 * 60 * 8;
    private static ProtocolSessionManager instance;

    /**
     * Creates the instance lazily on the first call. Later calls return that instance whatever
     * context they pass.
     */
    public static ProtocolSessionManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProtocolSessionManager(context);
        }
        return instance;
    }

    /**
     * Parsed chain handed by reference to the init and auth processors on every INIT and AUTH
     * request.
     */
    private List<Certificate> certificates;
    private RSAPrivateKey privateKey;
    /**
     * Passed to every processor before each use, so a later setConfig takes effect on the next
     * request.
     */
    private Crypto config;

    private Transport transport;

    /**
     * Forwarded to exchangeProcessor.process on the worker thread.
     */
    private ResponseCallback callback;

    /**
     * Auth id from an INIT request head mapped to the init id that InitProcessor produced for it.
     * Lets a repeated INIT from the same client find its earlier session.
     */
    private final HashMap<String, String> authToInitKey;
    /**
     * Sessions keyed by init id. The same SessionEntry objects are also stored in authSessions, so
     * changes made through either map are seen through both.
     */
    private final HashMap<String, SessionEntry> initSessions;
    /**
     * Token issued by AuthProcessor mapped to the SessionEntry that was authenticated. Exchange
     * requests carry this token in their auth header.
     */
    private final HashMap<String, SessionEntry> authSessions;
    /**
     * Token mapped to the auth header of the AUTH request that produced it. Exchange handlers use
     * this value for the init and auth freshness checks.
     */
    private final HashMap<String, String> keyToAuth;

    /**
     * Keyed by the XCHG auth header. It is written by processExchange on the worker thread and
     * read by buildResponse on the calling thread, both under this object's monitor.
     */
    private final HashMap<String, ResponseWrapper<?>> pendingResponses;

    /**
     * Forwarded to the exchange processor. Only the name is passed to the data-exchange processor.
     */
    private String sessionKeyName;
    private String sessionKeyValue;

    /**
     * Guarded by lock rather than by this object's monitor, so pause, resume and isEnabled do not
     * wait behind a handler that holds the monitor.
     */
    private boolean active = true;
    private final Object lock = new Object();

    private final InitProcessor initProcessor;
    private final AuthProcessor authProcessor;
    private final ExchangeProcessor exchangeProcessor;
    /**
     * Second instance used only by buildResponse on the calling thread. exchangeProcessor is reset
     * and used only on the worker thread, so building an immediate reply does not disturb its
     * state.
     */
    private final ExchangeProcessor responseProcessor;
    private final DataExchangeProcessor dataExchangeProcessor;
    /**
     * Single background thread. processAsync posts each new XCHG request to it, so queued
     * exchanges run one at a time in arrival order.
     */
    private final HandlerThread workerThread;
    private DataExchange dataExchange;
    /**
     * Runs the delayed latch countdowns scheduled by scheduleLatchRelease.
     */
    private final Timer timer;
    /**
     * Holds at most the two most recent new XCHG requests. isNewRequest checks it to recognise
     * repeated polls.
     */
    private ArrayDeque<RequestWrapper<?>> pendingRequests;

    private static final String TAG = "com.torrovik.asap.server.ProtocolSessionManager";


    /**
     * Starts the worker thread here so its looper exists before processAsync asks for it.
     */
    private ProtocolSessionManager(Context context) {

        authToInitKey = new HashMap<>();
        initSessions = new HashMap<>();
        authSessions = new HashMap<>();
        keyToAuth = new HashMap<>();
        pendingResponses = new HashMap<>();

        initProcessor = new InitProcessor();
        authProcessor = new AuthProcessor();
        exchangeProcessor = new ExchangeProcessor();
        responseProcessor = new ExchangeProcessor();
        dataExchangeProcessor = new DataExchangeProcessor();
        timer = new Timer();
        pendingRequests = new ArrayDeque<>();
        workerThread = new HandlerThread("queue_asn");
        active = true;
        workerThread.start();
    }


    /**
     * Set asymmetric private key
     *
     * @param pemKey asymmetric private key
     */
    public void setPrivateKey(@NonNull String pemKey) throws exceptions.MissingKeyException {
        // The parsed key also becomes the active DataExchange, wrapped in PrivateKeySlot, and
        // replaces any DataExchange set earlier.
        privateKey = app.security2.RsaUtil.parsePrivateKey(pemKey);
        setDataExchange(new PrivateKeySlot(privateKey));
    }

    public void setConfig(@NonNull Crypto config) {
        this.config = config;
        // Only the parsed key field is cleared. A DataExchange installed by setPrivateKey stays in
        // place.
        this.privateKey = null;
    }


    public void setSessionKeys(String sessionKeyName, String sessionKeyValue) {
        this.sessionKeyName = sessionKeyName;
        this.sessionKeyValue = sessionKeyValue;
    }

    /**
     * Set server certificates chain
     *
     * @param pemCertificates server certificate chain
     */
    public void setCertificates(@NonNull String pemCertificates) throws exceptions.CertificateException2 {
        // Replaces the whole chain. The new list reaches the processors on the next INIT or AUTH.
        certificates = app.security2.CertificateChain2.parseCertificates(pemCertificates);
    }

    /**
     * Set asap transport that must be used to send response
     *
     * @param transport asap transport
     */
    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    /**
     * Set key that can be used for data exchange operation
     *
     * @param dataExchange for data exchange operation
     */
    public void setDataExchange(DataExchange dataExchange) {
        this.dataExchange = dataExchange;
    }

    /**
     * Set call back for sending response on async exchange. When set call back state of processor become blocked, to activate call {@link #resume()}
     *
     * @param callback which will be call on response
     */
    public void setCallback(ResponseCallback callback) {
        // If processing is already paused, the call returns without storing the new callback.
        if (!isEnabled()) return;
        synchronized (lock) {
            active = false;
        }
        this.callback = callback;
    }

    //pause processing
    public void pause() {
        synchronized (lock) {
            active = false;
        }
    }

    //resume processing
    public void resume() {
        synchronized (lock) {
            active = true;
        }
    }

    public boolean isEnabled() {
        synchronized (lock) {
            return active;
        }
    }

    /**
     * reset processor of all state data
     */
    public void reset() {
        // Clears the session maps and the request queue, then empties the certificate list in
        // place. pendingResponses, keys, config and dataExchange are kept.
        clearState();
        if (certificates != null) certificates.clear();
    }

    /**
     * clear all state data except pending responses and certificates
     */
    public synchronized void clearState() {
        pendingRequests.clear();
        authToInitKey.clear();
        initSessions.clear();
        authSessions.clear();
        keyToAuth.clear();
    }

    public void handleRequest(Context context, RequestWrapper<?> request) throws exceptions.Asn1Exception {
        // With INTENT transport, the default Android transport receives the request's XML bytes
        // before any reply is sent for this request.
        if (Settings.getTransportType() == Transport.TransportType.INTENT) {
            if (transport instanceof DefaultAndroidTransport)
                ((DefaultAndroidTransport) transport).setClientData(request.toXmlString().getBytes());
        }

        // A state with no case here gets no reply and no log entry.
        switch (request.getHead().getState()) {
            case INIT:
                com.torrovik.asap.utils.LogUtils.info(context, TAG, String.format("s <- c (%s)", request.getHead().getState().toString()));
                processInit(context, request);
                break;
            case AUTH:
                com.torrovik.asap.utils.LogUtils.info(context, TAG, String.format("s <- c (%s)", request.getHead().getState().toString()));
                processAuth(context, request);
                break;
            case XCHG:


                //doesn't reinitialize each XCHG
                this.responseProcessor.setConfig(this.config);

                // This immediate reply does not wait for the exchange itself. The real result
                // arrives on a later poll through pendingResponses.
                ResponseWrapper<?> answer = buildResponse(request);

                // The immediate reply is sent first. Queueing and background processing only
                // happen after the client already has a stored answer or a wait response.
                transport.send(context, answer.getBytes());

                // A reply whose tail error is 400 ends the XCHG here: no latch, no queueing, no
                // background work.
                if (!isErrorResponse(answer)) {
                    // This must run before enqueueRequest. It also calls isNewRequest, which would
                    // treat the request as a repeat once it is in the queue.
                    scheduleLatchRelease(context, request, answer);

                    if (!isNewRequest(context, request)) {
                        if (!answer.isWaitResponse()) {
                            com.torrovik.asap.utils.LogUtils.info(context, TAG, "s -> c: SEND ANSWER");
                            com.torrovik.asap.utils.LogUtils.debug(context, TAG, answer.toXmlString());
                        } else {
                            com.torrovik.asap.utils.LogUtils.debug(context, TAG, "s -> c (PONG)");
                        }
                    } else {
                        // The request is queued before work is posted, so a poll repeating it
                        // while the worker runs is recognised as not new.
                        enqueueRequest(context, request);
                        com.torrovik.asap.utils.LogUtils.info(context, TAG, "s -> c GET NEW REQUEST");
                        com.torrovik.asap.utils.LogUtils.debug(context, TAG, request.toXmlString());
                        processAsync(context, request);
                    }

                }
                break;
            case GETDATAEXCHANGE:
                com.torrovik.asap.utils.LogUtils.info(context, TAG, String.format("s <- c (%s)", request.getHead().getState().toString()));
                processGetDataExchange(context, request);
                break;
            case SETDATAEXCHANGE:
                com.torrovik.asap.utils.LogUtils.info(context, TAG, String.format("s <- c (%s)", request.getHead().getState().toString()));
                processSetDataExchange(context, request);
                break;
        }
    }

    /**
     * For a new request, installs a fresh latch with count 1 and lets the timer count it down
     * after the effective timeout. For a repeated request whose answer is not a wait response,
     * counts the current latch down at once. A repeated request that only gets a wait response
     * leaves the latch alone. Example: first poll installs the latch; second poll gets the wait
     * response and does nothing; third poll gets the finished answer and counts down.
     */
    private void scheduleLatchRelease(Context context, RequestWrapper<?> inRequest, ResponseWrapper<?> response) {

        if (isNewRequest(context, inRequest)) {
            Settings.setLatch(new CountDownLatch(1));

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // The latch is read when the task fires, so it counts down whichever latch
                    // Settings holds at that moment.
                    Settings.getLatch().countDown();
                }
            };
            timer.schedule(task, Settings.getEffectiveTimeout());
        } else if (!response.isWaitResponse()) {
            Settings.getLatch().countDown();
        }
    }

    /**
     * Synchronized on this object, like the other session handlers, so the session maps change
     * under one monitor.
     */
    private synchronized void processInit(Context context, @NonNull RequestWrapper<?> request) {
        LogUtils.info(context, TAG, "begin processing init");

        initProcessor.reset();
        initProcessor.setCertificates(this.certificates);
        initProcessor.setConfig(this.config);
        // Checks the request before any session lookup. A failed check sends the processor's own
        // error response and stores nothing.
        initProcessor.checkRequest(request);

        if (initProcessor.getError() != 0) {
            LogUtils.error(context, TAG, String.format("Failed to create INIT. Error:%s", initProcessor.getError()));
            transport.send(context, initProcessor.getResult().response);
            return;
        }

        String auth = request.getHead().getAuth();
        // Init id stored for this auth id, or null if this client has not initialised.
        // isInitFresh(null) finds no entry and returns false.
        String key = authToInitKey.get(request.getHead().getAuth());
        // A new INIT is processed when the auth id has no live init session or the session is
        // older than eight hours.
        if (!isAuthInitialized(auth) || !isInitFresh(key)) {
            initProcessor.process(request);

            InitProcessor.Result result = initProcessor.getResult();

            // The session is recorded only on success, but the processor's response is sent in
            // both cases.
            if (initProcessor.getError() == 0) {
                authToInitKey.put(result.authId, result.initId);
                initSessions.put(result.initId, result.session);
            }

            transport.send(context, result.response);

        } else {
            String requestId = request.getHead().getId();
            SessionEntry entry = initSessions.get(key);
            // Within a fresh session, an INIT with a new request id (compared case-insensitively)
            // starts a new init and overwrites the mapping. The same id is only logged and gets no
            // reply.
            if (entry == null || requestId.compareToIgnoreCase(entry.getInitRequestId()) != 0) {
                initProcessor.process(request);

                InitProcessor.Result result = initProcessor.getResult();

                if (initProcessor.getError() == 0) {

                    authToInitKey.put(result.authId, result.initId);
                    initSessions.put(result.initId, result.session);
                }

                transport.send(context, result.response);

            } else {
                LogUtils.info(context, TAG, String.format("Get INIT request with the same id:%s", requestId));
            }
        }
    }

    /**
     * Synchronized, so the SessionEntry it updates cannot change under processExchange's
     * synchronized blocks or under other handlers.
     */
    private synchronized void processAuth(Context context, RequestWrapper<?> request) {
        authProcessor.reset();
        authProcessor.setConfig(this.config);
        authProcessor.setCertificates(this.certificates);
        authProcessor.checkRequest(request);

        if (authProcessor.getError() != 0) {
            LogUtils.error(context, TAG, String.format("Failed to create AUTH. Error:%d", authProcessor.getError()));
            transport.send(context, authProcessor.getResult().response);
            return;
        }

        String authId = request.getHead().getAuth();
        // Looks up the init session using the request's auth header as the init id. A missing or
        // stale entry gets a reinit response.
        if (!isInitFresh(authId)) {
            LogUtils.info(context, TAG, "Failed to check AUTH. Need reinit.");
            transport.send(context, authProcessor.buildReinitResponse(request));
            return;
        }

        // Not null here, because isInitFresh has just found an entry under the same key.
        SessionEntry initSession = initSessions.get(authId);
        authProcessor.setInitData(initSession.getInitData());
        authProcessor.setInitKey(initSession.getInitKey());

        // Needs the init data and key set just above, so the payload can only be set up after the
        // init lookup.
        authProcessor.setupPayload(request);

        if (authProcessor.getError() != 0) {
            LogUtils.error(context, TAG, String.format("Failed to setup payload AUTH. Error:%d", authProcessor.getError()));
            transport.send(context, authProcessor.getResult().response);
            return;
        }

        // A repeat of the last successful AUTH (same id ignoring case, within eight hours) gets
        // the stored response again without being processed a second time.
        if (isAuthFresh(authId)) {
            String id = request.getHead().getId();
            if (id.compareToIgnoreCase(initSession.getAuthRequestId()) == 0) {
                LogUtils.info(context, TAG, String.format("Get AUTH request with the same id:%s", id));

                transport.send(context, initSession.getAuthResponse());
                return;
            }
        }

        authProcessor.process(request);

        AuthProcessor.Result authResult = authProcessor.getResult();

        // On success the shared entry records the response, time, request id and session key. The
        // token then maps to the entry in authSessions and to the auth header in keyToAuth.
        if (authProcessor.getError() == 0) {
            initSession.setAuthResponse(authResult.response);
            initSession.setAuthTime(System.currentTimeMillis());
            initSession.setAuthRequestId(request.getHead().getId());
            initSession.setSessionKey(authResult.sessionKey);

            authSessions.put(authResult.token, initSession);
            keyToAuth.put(authResult.token, authId);
        }

        transport.send(context, authResult.response);
    }

    /**
     * Runs on the worker thread and sends nothing itself. Every outcome is placed in
     * pendingResponses under the request's auth header for buildResponse to return on a later
     * poll.
     */
    private void processExchange(Context context, RequestWrapper<?> request) {
        exchangeProcessor.reset();
        exchangeProcessor.setConfig(this.config);

        String authId = request.getHead().getAuth();
        exchangeProcessor.checkAuthHeader(request);

        SessionEntry entry;
        // All checks and map reads happen under this object's monitor. The potentially slow
        // process call below runs outside it, so polls can still be answered meanwhile.
        synchronized (this) {
            if (exchangeProcessor.getError() != 0) {
                LogUtils.error(context, TAG, String.format("Failed to check auth header on XCHG. Error:%d", exchangeProcessor.getError()));
                pendingResponses.put(authId, exchangeProcessor.getResult().getResponse());
                return;
            }

            String key = request.getHead().getAuth();
            entry = authSessions.get(key);
            String authKey = keyToAuth.get(key);
            if (entry == null) {
                // For some reason the server has forgotten about this session/entry, force re-init
                LogUtils.warn(context, TAG, "Failed to process XCHG. Force INIT.");
                // The token has no session, for example after clearState, so the parked reply asks
                // the client to start again with INIT.
                pendingResponses.put(authId, exchangeProcessor.buildInitRequired(request));
                return;
            }

            if (!isInitFresh(authKey)) {
                LogUtils.info(context, TAG, "Failed to check actual init on XCHG. Need re-init.");
                entry.setExchangeResponse(exchangeProcessor.buildInitRequired(request));
                entry.setExchangeRequestId(request.getHead().getId());

                pendingResponses.put(authId, exchangeProcessor.buildInitRequired(request));
                return;
            }

            if (!isAuthFresh(authKey)) {
                LogUtils.info(context, TAG, "Failed to check avtual auth on XCHG. Need re-auth.");
                entry.setExchangeResponse(exchangeProcessor.buildAuthRequired(request));
                entry.setExchangeRequestId(request.getHead().getId());

                pendingResponses.put(authId, exchangeProcessor.buildAuthRequired(request));
                return;
            }

            // While the DataExchange holds data, the exchange is put off and the client is told to
            // run a data exchange first.
            if (dataExchange != null && dataExchange.getData() != null) {
                LogUtils.info(context, TAG, "Failed to check dataIn on XCHG. Need data exchange.");
                entry.setExchangeResponse(exchangeProcessor.buildExchangeRequired(request));
                entry.setExchangeRequestId(request.getHead().getId());

                pendingResponses.put(authId, exchangeProcessor.buildExchangeRequired(request));
                return;
            }

            exchangeProcessor.setSessionKey(entry.getSessionKey());
            exchangeProcessor.checkSignature(request);

            if (exchangeProcessor.getError() != 0) {
                LogUtils.error(context, TAG, "Failed to check request XCHG. Bad signature.");
                entry.setExchangeResponse(exchangeProcessor.getResult().getResponse());
                entry.setExchangeRequestId(request.getHead().getId());
                pendingResponses.put(authId, exchangeProcessor.getResult().getResponse());
                return;
            }

            // A stored exchange for this token with the same request id counts as a duplicate, and
            // the reply forces INIT.
            if (hasPendingExchange(authId)) {
                String id = request.getHead().getId();
                if (id.compareToIgnoreCase(entry.getExchangeRequestId()) == 0) {
                    com.torrovik.asap.utils.LogUtils.warn(context, TAG, "Get XCHG with ID which already has been proccessed. Must be proccessed in processingRequest. Force INIT");
                    pendingResponses.put(authId, exchangeProcessor.buildInitRequired(request));
                    return;
                }
            }
        }

        // Uses the session key set on the processor above, plus the callback and session key name
        // and value.
        exchangeProcessor.process(context, request, callback, sessionKeyName, sessionKeyValue);

        synchronized (this) {
            // The result is stored both on the entry, with its request id, and in
            // pendingResponses. buildResponse returns it only to a poll whose id matches that
            // stored request id.
            entry.setExchangeResponse(exchangeProcessor.getResult().getResponse());
            entry.setExchangeRequestId(request.getHead().getId());

            pendingResponses.put(authId, exchangeProcessor.getResult().getResponse());
        }
    }

    /**
     * Answers synchronously. It passes the same auth, init, auth-freshness and signature checks as
     * an exchange, then returns the current DataExchange data through the processor.
     */
    private synchronized void processGetDataExchange(Context context, RequestWrapper<?> request) {
        dataExchangeProcessor.reset();
        dataExchangeProcessor.setConfig(this.config);
        dataExchangeProcessor.setGetMode(true);

        String authId = request.getHead().getAuth();

        dataExchangeProcessor.checkAuthHeader(request);

        if (dataExchangeProcessor.getError() != 0) {
            LogUtils.error(context, TAG, String.format("Failed to check auth header on GETDATAEXHANGE. Error:%d", dataExchangeProcessor.getError()));
            transport.send(context, dataExchangeProcessor.getResult().getResponse().getBytes());
            return;
        }

        String key = request.getHead().getAuth();
        SessionEntry entry = authSessions.get(key);
        String authKey = keyToAuth.get(key);
        if (entry == null) {
            // For some reason the server has forgotten about this session/entry, force re-init
            LogUtils.warn(context, TAG, "Failed to process GETDATAEXHANGE. Force INIT.");
            transport.send(context, dataExchangeProcessor.buildInitRequired(request).getBytes());
            return;
        }

        if (!isInitFresh(authKey)) {
            LogUtils.info(context, TAG, "Failed to check actual init on XCHG. Need re-init.");
            entry.setExchangeResponse(dataExchangeProcessor.buildInitRequired(request));
            entry.setExchangeRequestId(request.getHead().getId());

            transport.send(context, dataExchangeProcessor.buildInitRequired(request).getBytes());
            return;
        }

        if (!isAuthFresh(authKey)) {
            LogUtils.info(context, TAG, "Failed to check actual auth on GETDATAEXHANGE. Need re-auth.");
            entry.setExchangeResponse(dataExchangeProcessor.buildAuthRequired(request));
            entry.setExchangeRequestId(request.getHead().getId());

            transport.send(context, dataExchangeProcessor.buildAuthRequired(request).getBytes());
            return;
        }

        // A missing DataExchange and one without data both get the no-exchange response.
        if (dataExchange == null) {
            LogUtils.info(context, TAG, "Failed to check actual GETDATAEXHANGE. Not need exchange.");
            transport.send(context, dataExchangeProcessor.buildNoExchangeResponse(request).getBytes());
            return;
        }

        if (dataExchange.getData() == null) {
            LogUtils.info(context, TAG, "Failed to check actual GETDATAEXHANGE. Not need exchange.");
            transport.send(context, dataExchangeProcessor.buildNoExchangeResponse(request).getBytes());
            return;
        }

        dataExchangeProcessor.setSessionKey(entry.getSessionKey());
        dataExchangeProcessor.checkSignature(request);

        if (dataExchangeProcessor.getError() != 0) {
            LogUtils.error(context, TAG, "Failed to check request GETDATAEXHANGE. Bad signature.");
            transport.send(context, dataExchangeProcessor.getResult().getResponse().getBytes());
            return;
        }

        // The processor's result carries the reply built from the pending data. The data itself is
        // left unchanged by this method.
        dataExchangeProcessor.process(context, request, dataExchange.getData(), sessionKeyName);

        transport.send(context, dataExchangeProcessor.getResult().getResponse().getBytes());
    }

    /**
     * Same checks as the get path, except the processor runs in set mode. A successful request
     * replaces the DataExchange data with the values the client sent back.
     */
    private synchronized void processSetDataExchange(Context context, RequestWrapper<?> request) {
        dataExchangeProcessor.reset();
        dataExchangeProcessor.setConfig(this.config);
        dataExchangeProcessor.setGetMode(false);

        String authId = request.getHead().getAuth();

        dataExchangeProcessor.checkAuthHeader(request);

        if (dataExchangeProcessor.getError() != 0) {
            LogUtils.error(context, TAG, String.format("Failed to check auth header on SETDATAEXHANGE. Error:%d", dataExchangeProcessor.getError()));
            transport.send(context, dataExchangeProcessor.getResult().getResponse().getBytes());
            return;
        }

        String key = request.getHead().getAuth();
        SessionEntry entry = authSessions.get(key);
        String authKey = keyToAuth.get(key);
        if (entry == null) {
            // For some reason the server has forgotten about this session/entry, force re-init
            LogUtils.warn(context, TAG, "Failed to process SETDATAEXHANGE. Force INIT.");
            transport.send(context, dataExchangeProcessor.buildInitRequired(request).getBytes());
            return;
        }

        if (!isInitFresh(authKey)) {
            LogUtils.info(context, TAG, "Failed to check actual init on SETDATAEXHANGE. Need re-init.");
            entry.setExchangeResponse(dataExchangeProcessor.buildInitRequired(request));
            entry.setExchangeRequestId(request.getHead().getId());

            transport.send(context, dataExchangeProcessor.buildInitRequired(request).getBytes());
            return;
        }

        if (!isAuthFresh(authKey)) {
            LogUtils.info(context, TAG, "Failed to check avtual auth on SETDATAEXHANGE. Need re-auth.");
            entry.setExchangeResponse(dataExchangeProcessor.buildAuthRequired(request));
            entry.setExchangeRequestId(request.getHead().getId());

            transport.send(context, dataExchangeProcessor.buildAuthRequired(request).getBytes());
            return;
        }

        if (dataExchange == null || dataExchange.getData() == null) {
            LogUtils.info(context, TAG, "Failed to check avtual auth on GETDATAEXHANGE. Not need exchange.");
            transport.send(context, dataExchangeProcessor.buildNoExchangeResponse(request).getBytes());
            return;
        }

        dataExchangeProcessor.setSessionKey(entry.getSessionKey());
        dataExchangeProcessor.checkSignature(request);

        if (dataExchangeProcessor.getError() != 0) {
            LogUtils.error(context, TAG, "Failed to check request SETDATAEXHANGE. Bad signature.");
            transport.send(context, dataExchangeProcessor.getResult().getResponse().getBytes());
            return;
        }

        // Runs before deserialization. If deserialization then fails, the error response built
        // from the exception's code is sent instead of this result.
        dataExchangeProcessor.process(context, request, dataExchange.getData(), sessionKeyName);

        SetDataExchangeRequest exchangeRequest = null;
        try {
            exchangeRequest = new FieldsDeserializer().deserialize(request, SetDataExchangeRequest.class);
        } catch (exceptions.Asn1Exception exception) {
            transport.send(context, dataExchangeProcessor.buildResponse(request, null, exception.getErrorCode()).getBytes());
            return;
        }

        if (exchangeRequest != null) {
            // The first three HostData fields are empty strings. Only the client's HTTP bytes and
            // HTTP error are kept.
            dataExchange.setData(new HostData("", "", "", exchangeRequest.getHttpDataBytes(), exchangeRequest.getHttpError()));
        }

        transport.send(context, dataExchangeProcessor.getResult().getResponse().getBytes());
    }


    /**
     * True only when the auth id maps to an init id that still has an entry. The entry's age is
     * checked separately by isInitFresh.
     */
    private boolean isAuthInitialized(String authId) {
        String initId = authToInitKey.get(authId);
        if (initId != null && initSessions.containsKey(initId)) return true;
        return false;
    }

    /**
     * Measures age from the entry's init time. Example: init at t = 0 ms is fresh at 28,800,000 ms
     * and stale at 28,800,001 ms. A null or unknown id returns false.
     */
    private boolean isInitFresh(String initId) {
        SessionEntry entry = initSessions.get(initId);
        if (entry != null) {
            long millis = System.currentTimeMillis() - entry.getInitTime();
            if (millis <= initLifetimeMs) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks the key up in initSessions and measures age from the entry's auth time, using the same
     * inclusive eight-hour rule as isInitFresh.
     */
    private boolean isAuthFresh(String authId) {
        SessionEntry entry;

        if (initSessions.containsKey(authId) && ((entry = initSessions.get(authId)) != null)) {
            long millis = System.currentTimeMillis() - entry.getAuthTime();
            if (millis <= authLifetimeMs) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when the session registered under this token already holds a stored exchange response.
     */
    private boolean hasPendingExchange(String key) {
        SessionEntry entry = authSessions.get(key);
        if (entry != null && entry.getExchangeResponse() != null) return true;
        return false;
    }

    /**
     * Picks the immediate XCHG reply in priority order. First, a stored answer for this exact
     * request id. Next, exchange-required while DataExchange holds data. Then init-required if the
     * token has no session. Otherwise, a wait response built with the session key.
     */
    private synchronized ResponseWrapper<?> buildResponse(RequestWrapper<?> request) {
        String authId = request.getHead().getAuth();
        ResponseWrapper<?> response = pendingResponses.get(request.getHead().getAuth());

        SessionEntry session = authSessions.get(authId);

        String requestId = request.getHead().getId();
        Log.v(TAG, "id:" + requestId);
        // A stored answer is used only when a session exists and its exchange request id equals
        // this poll's id, ignoring case.
        if (response != null && session != null && requestId.compareToIgnoreCase(session.getExchangeRequestId()) == 0) {


            Log.v(TAG, "HAS ANSWER");
            // An error answer is removed after being returned once. A normal answer stays stored
            // and is returned again to repeats of the same id.
            if (isErrorResponse(response)) {

                pendingResponses.remove(authId);
                return response;
            }

            return response;
        }

        if (dataExchange != null && dataExchange.getData() != null) {

            Log.v(TAG, "need excute exchange");
            return responseProcessor.buildExchangeRequired(request);
        }


        if (session == null) { // For some reason the server has forgotten about this entry, force re-init
            return responseProcessor.buildInitRequired(request);
        }

        // setup session key
        responseProcessor.setSessionKey(session.getSessionKey());

        return responseProcessor.buildResponse(request, new WaitResponse(), 0);
    }

    /**
     * Scans the two-element queue. The same auth header and id means a repeat. A different auth
     * header with the same body text and id is also a repeat, and that case is logged as an error.
     * Anything else is new.
     */
    private boolean isNewRequest(Context context, RequestWrapper<?> request) {
        for (RequestWrapper<?> pending : pendingRequests) {

            if (pending.getHead().getAuth().equals(request.getHead().getAuth())) {
                if (pending.getHead().getId().equals(request.getHead().getId())) {
                    return false;
                }
            } else if (pending.getBody().toString().equals(request.getBody().toString())) {
                if (pending.getHead().getId().equals(request.getHead().getId())) {
                    com.torrovik.asap.utils.LogUtils.error(context, TAG, "The verifying of new request by AUTH is failed. Has been verified by BODY and ID.");
                    return false;
                }
            }
        }

        return true;
    }

    private void enqueueRequest(Context context, RequestWrapper<?> request) {
        com.torrovik.asap.utils.LogUtils.info(context, TAG, "ADD new request + " + request.getBody().toString());
        pendingRequests.addLast(request);

        // Keeps a FIFO of at most two. Adding a third request drops the oldest, so only the last
        // two can be matched as repeats.
        if (pendingRequests.size() > 2) {
            pendingRequests.removeFirst();
        }
    }

    /**
     * Only tail error code 400 counts. Other non-zero codes are treated as normal answers.
     */
    private boolean isErrorResponse(ResponseWrapper<?> response) {
        return response.getTail().getError() == 400;
    }

    private void processAsync(Context context, RequestWrapper<?> request) {
        // Each call creates a new Handler, but all of them post to the same looper, so
        // processExchange calls run one after another on the worker thread.
        Handler queueHandler = new Handler(workerThread.getLooper());
        queueHandler.post(() -> {
            processExchange(context, request);
        });
    }
}
