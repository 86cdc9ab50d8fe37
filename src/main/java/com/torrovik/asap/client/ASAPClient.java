/*
 * Runs requests from a client app against the cashbox service of a card-terminal package, using a
 * single shared instance and a Transport. Each transaction moves the client through NEED_INIT,
 * NEED_AUTH and READY_XCHG: the Initializer yields session data and peer certificates, the
 * Authenticator yields the exchange session, and only then is the serialized request sent. execute
 * starts the service and hands the work to a cached thread pool; executeSync wraps the same path
 * in a latch and blocks. The lock guards the single request slot (currentRequest,
 * requestInProgress), while the static transactionDone flag tells the running loop to stop.
 * Configuration setters reject calls while a request holds the slot, and an optional background
 * loop keeps issuing exchange requests that relay host data through a HostDataExchanger.
 */
package com.torrovik.asap.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.torrovik.asap.Crypto;
import com.torrovik.asap.ProtocolVersions;
import com.torrovik.asap.Settings;
import com.torrovik.asap.Transport;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.GetDataExchangeResponse;
import com.torrovik.asap.protocol.HostData;
import com.torrovik.asap.protocol.ReformatRequestFields;
import com.torrovik.asap.protocol.ReformatResponseFields;
import com.torrovik.asap.protocol.request.ExchangeRequest;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.response.ExchangeResponse;
import com.torrovik.asap.utils.LogUtils;
import com.torrovik.asap.utils.PreferenceUtils;
import com.torrovik.asap.utils.ServiceUtils;
import com.sdk.common.cashbox.response.Response;

import errors.AuthException;
import errors.ConnectionException;
import errors.DataExchangeRequiredException;
import errors.ExchangeException;
import errors.HostDataException;
import errors.ParseException;
import errors.RequestInProgressException;
import errors.RetryException;

import exceptions.Asn1Exception;
import exceptions.CertificateException2;
import exceptions.MissingKeyException;

import app.security2.CertificateChain2;
import app.security2.RsaUtil;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.Certificate;

public class ASAPClient {

    /**
     * Static, so setLogTag changes the tag used by every log call in this class.
     */
    private static String logTag = "com.torrovik.asap.client.ASAPClient";

    public static void setLogTag(String logTag) {
        ASAPClient.logTag = logTag;
    }

    //region ASSERTS
    public static final long TRANSACTION_TIMEOUT_MS = 60000L;

    final static String PROTOCOL_VERSION = "0.2.6";
    public final static String CLIENT_VERSION = "2.1";
    /**
     * Concatenates to "0.2.6:2.1".
     */
    final static String VERSION = PROTOCOL_VERSION + ":" + CLIENT_VERSION;

   public final static String[] SUPPORTED_VERSIONS = {"2.0", "2.1"};

    /**
     * Action string used by sendFinishBroadcast.
     */
    public final static String FINISH_ACTION = "com.torrovik.asap.client.ASAPClient.FINISH_ACTION";

    /**
     * Bounds the retry loop in initialize, with a 2 s pause between attempts.
     */
    private final static int MAX_INIT_ATTEMPTS = 3;
    private final static int MAX_XCHG_ATTEMPTS = 3;

    private final static int UNSET = -1;

    /**
     * NEED_INIT goes to NEED_AUTH after initialize succeeds, then to READY_XCHG after authenticate
     * succeeds; retry, exchange and auth failures send the state back to NEED_INIT or NEED_AUTH.
     */
    static enum ClientState { NEED_INIT, NEED_AUTH, READY_XCHG }

    /**
     * Combined with cashboxPackage in startCashboxService to address the service explicitly.
     */
    private final static String CASHBOX_SERVICE_CLASS = "com.torrovik.cardterminal.CashboxService";
    //endregion

    //region WORKSPACE
    private static AtomicBoolean transactionDone = new AtomicBoolean(false);

    /**
     * Created eagerly; the constructor is protected, so callers go through getInstance.
     */
    private static final ASAPClient INSTANCE = new ASAPClient();

    private String cashboxPackage = "com.torrovik.cardterminal";
    /**
     * Created with a null key until setPrivateKey, loadPrivateKey or setEncryption replaces it.
     */
    private Crypto encryption = new com.torrovik.asap.RsaCrypto(null);      // default

    private Transport transport = Settings.ClientTransportFactory.create();
    /**
     * The local chain handed to Initializer.start; setCertificates and loadCertificates set it.
     */
    private List<Certificate> certificates;
    /**
     * Taken from the init result and returned, normalized, by fetchCertificates; reset empties it.
     */
    private List<Certificate> peerCertificates;
    private RSAPrivateKey privateKey;
    /**
     * Read and written by the transaction thread and by reset and fetchCertificates without taking
     * the lock.
     */
    private ClientState state = ClientState.NEED_INIT;
    /**
     * Guarded by lock together with currentRequest; true while one request owns the slot.
     */
    private boolean requestInProgress;
    /**
     * Holds the session key used to serialize requests and deserialize responses; reset sets it to
     * null.
     */
    private Initializer.Result initData;
    /**
     * Session from authenticate, passed to every send, fetch and respond call.
     */
    private Authenticator.Session exchangeData;
    private String clientAppPackage = "";
    private String clientAppActivity = "";

    /**
     * Guards the request slot and the configuration fields the setters change.
     */
    private final Object lock = new Object();

    private Initializer<Body.Field_V2> initializer;
    private Authenticator<Body.Field_V2> authenticator;
    private ExchangeSender<Body.Field_V2, ?> exchanger;
    /**
     * Required by exchangeHostData, which throws at once when it is null; a null value also stops
     * the exchange loop.
     */
    private HostDataExchanger hostDataExchanger;
    /**
     * Passed to ReformatRequestFields.serialize for each outgoing request.
     */
    private boolean useEncryption = true;
    //endregion

    ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    /**
     * The compareAndSet in startExchangeLoop lets only one loop thread run at a time.
     */
    private AtomicBoolean exchangeRunning = new AtomicBoolean(false);
    /**
     * Checked at the top of each loop pass, so a stop takes effect only after the current exchange
     * and sleep end.
     */
    private AtomicBoolean exchangeStopRequested = new AtomicBoolean(false);

    /**
     * Compared by identity in the transaction loop to detect that the slot now belongs to another
     * request.
     */
    private Request currentRequest = null;
    private Thread exchangeThread = null;


    //region HELPERS

    private boolean isTransactionTimedOut(long transactionStartTime) {
        // With a limit of 30000 ms, a start at 1000 and a current time of 31001 gives 30001 and
        // returns true; exactly 30000 returns false.
        long duration = System.currentTimeMillis() - transactionStartTime;

        if (duration > Settings.getTimeout()) {
            return true;
        } else {
            return false;
        }
    }

    private void awaitResponse(CountDownLatch latch) throws Asn1Exception {
        // Waits twice the transaction timeout. If the latch expires, the method returns normally,
        // and executeSync then finds neither result nor error and returns null.
        long timeout = Settings.getTimeout() * 2L;
        try {
            latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new Asn1Exception("Sync request: wait interrupt");
        } finally {
            // Frees the slot and sets transactionDone even when the latch timed out, so a
            // still-running transaction loop exits at its next check.
            synchronized (lock) {
                currentRequest = null;
                requestInProgress = false;
            }

            transactionDone.set(true);
        }
    }

    /**
     * Decides whether a request may start. If the slot is free, the request takes it. If the slot
     * is busy, an exchange request is rejected. A non-exchange request waits for a running
     * exchange to finish, polling every 200 ms. Any other combination is rejected.
     */
    private void acquireRequestSlot(Context applicationContext, Request request)
            throws RequestInProgressException {
        // Reads the slot fields outside the lock, so the logged values may already be stale.
        LogUtils.info(applicationContext, logTag,
                "isRequestInProgressOrWait: " +
                        "requestInProgress = " + requestInProgress + "; " +
                        "lastRequestProgress = " + currentRequest + "; " +
                        "request = " + request);

        synchronized (lock) {
            // if no active requests
            if (!requestInProgress) {
                currentRequest = request;
                requestInProgress = true;
                return;
            }
        }

        // another request is in progress and this one is an exchange request
        if (request instanceof ExchangeRequest) {
            throw new RequestInProgressException();
        }

        // request is other type
        // if current request is exchange it need to wait transaction end for another request
        if (currentRequest instanceof ExchangeRequest) {
            LogUtils.info(applicationContext, logTag,
                    "isRequestInProgressOrWait: need wait exchange end");

            // The wait has no upper bound; an interrupt is printed and polling continues.
            while (true) {
                synchronized (lock) {
                    if (!requestInProgress) {
                        currentRequest = request;
                        requestInProgress = true;
                        return;
                    }
                }

                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // else, reject request
        throw new RequestInProgressException();
    }

    /**
     * count is incremented before the body runs, so the attempts see 1, 2 and 3. The first two
     * failures sleep 2 s, and the third rethrows. Exceptions other than Asn1Exception propagate at
     * once and leave the state unchanged.
     */
    private void initialize(Context applicationContext) throws Asn1Exception {
        int count = 0;
        while (count++ < MAX_INIT_ATTEMPTS) {
            try {
                initializer = new Initializer<>(applicationContext);
                initData = initializer.start(certificates, encryption, transport);
                // The peer chain comes from each successful init, replacing any earlier one.
                peerCertificates = initData.getCertificates();
                break;
            } catch (Asn1Exception e) {
                LogUtils.error(applicationContext, logTag, "ASAPException: " + e);

                if (count < MAX_INIT_ATTEMPTS) {
                    try {
                        Thread.sleep(2000);
                    } catch (Exception tx) {
                        // Do nothing
                    }
                } else {
                    throw e;
                }
            }
        }

        // Reached only through the break after a successful attempt.
        state = ClientState.NEED_AUTH;
    }

    /**
     * A RetryException sends the client back to NEED_INIT without an error. Other exceptions
     * propagate and leave the state at NEED_AUTH.
     */
    private void authenticate(Context applicationContext) throws Asn1Exception {
        authenticator = new Authenticator<>(applicationContext, encryption);

        try {
            exchangeData = authenticator.start(initData, encryption, transport);
        } catch (RetryException e) {
            state = ClientState.NEED_INIT;
            return;
        }

        state = ClientState.READY_XCHG;
    }

    /**
     * Relay loop: fetch a host request from the terminal, pass it to hostDataExchanger, and return
     * the result to the terminal. It ends only when fetch throws HostDataException; other
     * exceptions from fetch reach the caller, which maps retry, exchange and auth failures to
     * state changes.
     */
    private void exchangeHostData(Context applicationContext,
                                  Authenticator.Session exchangeData, int pingDelayMS) throws Asn1Exception {
        if (hostDataExchanger == null) {
            throw new Asn1Exception("Host data exchanger not set");
        }

        while (true) {
            // A new fetcher is built on each pass, with pingDelayMS as its delay.
            HostDataFetcher<Body.Field_V2> hostDataFetcher = new HostDataFetcher<>(applicationContext, encryption, (long) pingDelayMS);
            GetDataExchangeResponse hostDataResponse;

            try {
                // get data from cardTerminal
                hostDataResponse = hostDataFetcher.fetch(exchangeData, transport);
            } catch (HostDataException ex) {
                // finish data exchange at this point
                return;
            }

            // Copies the fetched address, method, headers and body into the object handed to the
            // exchanger.
            HostData hostDataRequest = new HostData(
                    hostDataResponse.getHttpAddress(),
                    hostDataResponse.getHttpMethod(),
                    hostDataResponse.getHttpHeader(),
                    hostDataResponse.getHttpDataBytes());

            LogUtils.trace(applicationContext, logTag, "hostDataResponse: " + hostDataRequest);

            HostData hostDataResult;

            try {
                hostDataResult = hostDataExchanger.exchange(hostDataRequest);
                LogUtils.trace(applicationContext, logTag, "hostDataExchanger.exchange return: " + hostDataResult);
            } catch (Asn1Exception tx) {
                LogUtils.error(applicationContext, logTag, "ASAPException: " + tx);
                // Drops this host request without answering the terminal and fetches the next one.
                continue;
            }

            // send data to cardTerminal
            HostDataResponder<Body.Field_V2> sender = new HostDataResponder<>(applicationContext, encryption, (long) pingDelayMS);
            try {
                // Sends the result body as Base64 together with any error reported by the
                // exchanger.
                sender.respond(hostDataResult.getDataAsBase64(), hostDataResult.getError(), exchangeData, transport);
            } catch (Asn1Exception tx) {
                LogUtils.error(applicationContext, logTag, "ASAPException: " + tx);
                // A failed reply is only logged, and the loop fetches again.
                continue;
            }
        }
    }

    /**
     * The check and the later synchronized assignment in each setter are separate steps, so a
     * request can claim the slot between them.
     */
    private void ensureIdle() throws RequestInProgressException {
        if (isRequestInProgress()) {
            throw new RequestInProgressException("Other request in progress");
        }
    }

    private boolean isRequestInProgress() {
        synchronized (lock) {
            return requestInProgress;
        }
    }
    //endregion

    protected ASAPClient() {}

    //region PROPERTIES

    /*
     *  *** Common access ***
     */

    public static ASAPClient getInstance() { return INSTANCE; }

    /**
     * Used both to build the launch intent and to address the cashbox service.
     */
    public String getCashboxPackage() {
        return cashboxPackage;
    }

    public void setCashboxPackage(String pkg) { this.cashboxPackage = pkg; }

    public void setClientAppPackage(String clientPackage) {
        this.clientAppPackage = clientPackage;
    }

    public void setClientAppActivity(String clientActivity) {
        this.clientAppActivity = clientActivity;
    }

    /*
     *  *** Secured access (synchronized) ***
     */

    public void setCertificates(@NonNull List<Certificate> certificates) throws CertificateException2, RequestInProgressException {
        ensureIdle();

        // Verification happens before storing, so an invalid chain leaves the previous
        // certificates in place.
        CertificateChain2.verifyChain(certificates);
        synchronized (lock) {
            this.certificates = certificates;
        }
    }

    public void loadCertificates(@NonNull String certificatesString) throws CertificateException2, RequestInProgressException {
        ensureIdle();

        synchronized (lock) {
            // If parsing throws, certificates stays unchanged. If the parsed chain fails
            // verification, certificates ends up null, unlike in setCertificates.
            List<Certificate> cs = CertificateChain2.parseCertificates(certificatesString);
            certificates = cs;

            try {
                CertificateChain2.verifyChain(cs);
            } catch (CertificateException2 cue) {
                certificates = null;
                throw cue;
            }
        }
    }

    public void setPrivateKey(@NonNull RSAPrivateKey privateKey) throws RequestInProgressException {
        ensureIdle();

        synchronized (lock) {
            this.privateKey = privateKey;

            // encryption instantiation by default type
            if(CLIENT_VERSION.compareTo(ProtocolVersions.RSA_VERSION) == 0) {
                encryption = new com.torrovik.asap.RsaCrypto(privateKey);
            }else if(CLIENT_VERSION.compareTo(ProtocolVersions.ALT_VERSION) == 0) {
                encryption = new com.torrovik.asap.AltCrypto(privateKey);
            }
        }
    }

    public void loadPrivateKey(@NonNull String pkeyString) throws MissingKeyException, RequestInProgressException {
        ensureIdle();

        synchronized (lock) {
            try {
                this.privateKey = RsaUtil.parsePrivateKey(pkeyString);

                // encryption instantiation by default type
                if(CLIENT_VERSION.compareTo(ProtocolVersions.RSA_VERSION) == 0) {
                    encryption = new com.torrovik.asap.RsaCrypto(privateKey);
                }else if(CLIENT_VERSION.compareTo(ProtocolVersions.ALT_VERSION) == 0) {
                    encryption = new com.torrovik.asap.AltCrypto(privateKey);
                }
            } catch (MissingKeyException ex) {
                // A key that fails to parse clears privateKey, while the current encryption object
                // stays in place.
                privateKey = null;
                throw ex;
            }
        }
    }

    public void setEncryption(@NonNull Crypto encryption) throws RequestInProgressException {
        ensureIdle();

        synchronized (lock) {
            this.encryption = encryption;
            // A caller-supplied Crypto replaces the key-based one, so the stored key is dropped.
            privateKey = null;
        }
    }

    public void setTransport(Transport transport) throws RequestInProgressException {
        ensureIdle();

        synchronized (lock) {
            this.transport = transport;
        }
    }

    /**
     * exchangeSleepTime is the pause between the loop's exchange requests. Passing null asks the
     * running loop to stop, and a non-null exchanger starts the loop or, if one is running, only
     * clears its stop flag.
     */
    public void setHostDataExchanger(Context applicationContext, HostDataExchanger hostDataExchanger, int exchangeSleepTime) throws RequestInProgressException {
        ensureIdle();

        LogUtils.info(applicationContext, logTag, "setHostDataExchanger - " + hostDataExchanger);

        synchronized (lock) {
            this.hostDataExchanger = hostDataExchanger;

            if(hostDataExchanger == null)
                exchangeStopRequested.set(true);
            else
                startExchangeLoop(applicationContext, exchangeSleepTime);
        }
    }

    public void setUseEncryption(boolean useEncryption) throws RequestInProgressException {
        ensureIdle();

        synchronized (lock) {
            this.useEncryption = useEncryption;
        }
    }

    //endregion

    //region EXECUTION

    public <T_RESPONSE extends Response> void execute(Context applicationContext, Request request, Class<T_RESPONSE> type) throws Asn1Exception {
        // Uses a 500 ms ping delay by default.
        execute(applicationContext, request, type, 500);
    }

    public <T_RESPONSE extends Response> void execute(Context applicationContext, Request request, Class<T_RESPONSE> type, int pingDelayMS) throws Asn1Exception {
        // runTransaction returns as soon as the work is queued; the outcome arrives through the
        // request's callback.
        ServiceUtils.prepare(applicationContext);
        startCashboxService(applicationContext);
        runTransaction(applicationContext, request, type, pingDelayMS);
    }

    protected <T_RESPONSE extends Response> void runTransaction(Context applicationContext, Request request, Class<T_RESPONSE> type) throws RequestInProgressException {
        runTransaction(applicationContext, request, type, 500);
    }

    /**
     * Claims the slot on the caller's thread, then runs the state machine on the executor. The
     * loop initializes and authenticates as needed, sends the request, polls while the server
     * answers wait, and delivers onComplete or onError exactly once, unless the slot is taken away
     * first.
     */
    protected <T_RESPONSE extends Response>
    void runTransaction(Context applicationContext, Request request, Class<T_RESPONSE> type, int pingDelayMS) throws RequestInProgressException {
        LogUtils.info(applicationContext, logTag, "execute");

        // check request exclusivity
        acquireRequestSlot(applicationContext, request);

        // process request async
        executor.submit(() -> {
            boolean needWait = false;

            try {
                // The flag is static and shared, so stop or awaitResponse setting it ends
                // whichever transaction is running.
                transactionDone.set(false);
                LogUtils.info(applicationContext, logTag, "-------------------- TRANSACTION BEGIN ---------------------");
                // mark transaction start time
                long transactionStartTime = System.currentTimeMillis();

                ExchangeSender<Body.Field_V2, T_RESPONSE> exchangeSender = null;

                while (true) {
                    if (transactionDone.get())
                        break;

                    synchronized (lock) {
                        // Leaves quietly, with no callback, when awaitResponse or another owner
                        // has cleared or replaced the slot.
                        if (currentRequest != request)
                            break;
                    }

                    // throws exception is transaction timeout
                    if (isTransactionTimedOut(transactionStartTime)) {
                        throw new Exception("Transaction timeout [" + TRANSACTION_TIMEOUT_MS + "] is happend");
                    }

                    LogUtils.debug(applicationContext, logTag, "currentState=" + state);

                    // NEED_INIT and NEED_AUTH run one step and loop again. READY_XCHG either
                    // relays host data for an exchange request or breaks out of the switch to
                    // send.
                    switch (state) {
                        case NEED_INIT: {
                            request.getCallback().onWait(Request.WaitInfo.INIT);
                            initialize(applicationContext);
                            continue;
                        }
                        case NEED_AUTH: {
                            request.getCallback().onWait(Request.WaitInfo.AUTH);
                            authenticate(applicationContext);
                            continue;
                        }
                        case READY_XCHG: {
                            // Exchange requests carry no payload; they only drive the host-data
                            // relay until the terminal has nothing more to fetch.
                            if (request instanceof ExchangeRequest) {
                                try {
                                    exchangeHostData(applicationContext, exchangeData, pingDelayMS);
                                } catch (RetryException exx2) {
                                    // Retry and exchange failures restart from init, and auth
                                    // failures from auth; then the relay runs again.
                                    state = ClientState.NEED_INIT;
                                    continue;
                                } catch (ExchangeException exx3) {
                                    state = ClientState.NEED_INIT;
                                    continue;
                                } catch (AuthException exx) {
                                    state = ClientState.NEED_AUTH;
                                    continue;
                                }

                                // Exchange requests complete with a null response.
                                request.getCallback().onComplete(null);
                                transactionDone.set(true);
                                continue;
                            }

                            // first send constructs a new exchange sender;
                            // while waiting, the same sender is used again after a short pause
                            if (!needWait) {
                                LogUtils.trace(applicationContext, logTag, "c -> s (XCHG): " + request.toString());
                                // needWait is false here, and the sender is kept so that later
                                // polls reuse it.
                                exchangeSender = new ExchangeSender<>(applicationContext, needWait, type, encryption, pingDelayMS);        // i.e. don't wait
                            } else {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception ignored) {
                                    // Do nothing
                                }
                                LogUtils.debug(applicationContext, logTag, "c -> s (PING)");
                            }

                            // Leaves only the switch; the send below runs next.
                            break;
                        }
                        default:
                            throw new Asn1Exception("Critical error: client logic error.");
                    }

                    Exception exception = null;
                    Response response = null;
                    try {
                        // The request is serialized again with the current session key on each
                        // pass, including polls.
                        response = exchangeSender.send(ReformatRequestFields.serialize(request, initData.getSessionKey(), useEncryption), exchangeData, transport);
                    } catch (ParseException ex) {
                        // An unparseable reply counts as not ready yet, so the next pass sleeps
                        // 500 ms and polls with the same sender.
                        needWait = true;
                        continue;
                    } catch (RetryException ex) {
                        // The state is reset and the exception kept for the log; needWait false
                        // makes the next pass rebuild the sender after re-init.
                        exception = ex;
                        needWait = false;
                        state = ClientState.NEED_INIT;
                    } catch (ExchangeException ex) {
                        exception = ex;
                        needWait = false;
                        state = ClientState.NEED_INIT;
                    } catch (AuthException ex) {
                        exception = ex;
                        needWait = false;
                        state = ClientState.NEED_AUTH;
                    } catch (DataExchangeRequiredException tx) {
                        LogUtils.debug(applicationContext, logTag, "Need dataExchange");
                        exchangeHostData(applicationContext, exchangeData, pingDelayMS);
                        needWait = true;
                        continue;
                    }

                    // The state differs from READY_XCHG only when one of the catches above changed
                    // it.
                    if (state != ClientState.READY_XCHG) {
                        String traceStr = "";
                        if (exception != null)
                            traceStr = Log.getStackTraceString(exception);
                        LogUtils.error(applicationContext, logTag, "c <- s (XCHG): next state is '" + state + "' because got exception: " + traceStr);
                    } else {
                        // A wait reply reports XCHG to the callback and polls again after the 500
                        // ms pause.
                        if(response != null && response.isWait()) {
                            needWait = true;
                            request.getCallback().onWait(Request.WaitInfo.XCHG);
                            continue;
                        }

                        // Decoded with CLIENT_VERSION and the session key before reaching the
                        // callback.
                        Response finalResponse = ReformatResponseFields.deserialize(response, CLIENT_VERSION, initData.getSessionKey());
                        LogUtils.trace(applicationContext, logTag, "c <- s (XCHG): " + (finalResponse != null ? finalResponse.toString() : "null"));

                        request.getCallback().onComplete(finalResponse);
                        // transaction completed
                        transactionDone.set(true);
                    }
                }
            } catch (ConnectionException connEx) {
                request.getCallback().onError(new Asn1Exception("Failed to send INIT message. There are connection`s problem  or wrong server`s settings: cash mode property must be ON."));
            } catch (Exception ex) {
                String stateStr = state.toString();
                String message = ex.getMessage();
                if (ex.getCause() != null) {
                    LogUtils.error(applicationContext, logTag, ex.getCause().toString());
                }

                LogUtils.error(applicationContext, logTag, String.format("Failed to execute %s. Get error: %s", stateStr, message == null ? "" : message));

                request.getCallback().onError(ex);
            } finally {
                // The slot is released whatever the outcome, unless it has already passed to
                // another request, so the next request can claim it.
                synchronized (lock) {
                    if (currentRequest == request) {
                        currentRequest = null;
                        requestInProgress = false;
                        transactionDone.set(true);
                    }
                }

                LogUtils.info(applicationContext, logTag, "--------------------- TRANSACTION END ----------------------");
            }
        });
    }

    /**
     * Synchronized on the instance, so sync calls run one at a time. The request's callback is
     * replaced with one that records the result or error and releases the latch. Any error is
     * rethrown as Asn1Exception.
     */
    public synchronized <T_RESPONSE extends Response> T_RESPONSE executeSync(Context applicationContext, final Request request, final Class<T_RESPONSE> type, int pingDelayMS) throws Asn1Exception {
        final CountDownLatch latch = new CountDownLatch(1);

        // One-element arrays let the anonymous callback hand values back to this frame.
        final T_RESPONSE[] result = (T_RESPONSE[])new Response[1];
        final Throwable[] error = new Throwable[1];

        request.setCallback(new Request.RequestCallback() {
            @Override
            public void onWait(Request.WaitInfo info) {}

            @Override
            public void onComplete(Response response) {
                result[0] = (T_RESPONSE)response;
                latch.countDown();
            }

            @Override
            public void onError(Throwable exceprion) {
                error[0] = exceprion;
                latch.countDown();
            }
        });

        // Slot conflicts throw from here before any wait begins.
        execute(applicationContext, request, type, pingDelayMS);
        awaitResponse(latch);

        if (error[0] != null) {
            // When a message exists, only the message is kept and the original type and cause are
            // dropped.
            if (error[0].getMessage() != null) {
                throw new Asn1Exception(error[0].getMessage());
            }
            throw new Asn1Exception("Execute exception:", error[0]);
        }

        return result[0];
    }

    public synchronized <T_RESPONSE extends Response>  T_RESPONSE executeSync(Context applicationContext, final Request request, final Class<T_RESPONSE> type) throws Asn1Exception {
        return executeSync(applicationContext, request, type, 500);
    }

    //enderegion

    //region Auxury

    public void launchCardTerminal(@NonNull Context context) {
        // Returns null when the package is missing or has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(getCashboxPackage());
        if (intent == null) {
            // The Toast is posted to the main looper, so this method can be called from any
            // thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Cannot start Aria.POS", Toast.LENGTH_LONG).show());
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Adds a "SETTINGS" flag to the launch intent.
        intent.putExtra("SETTINGS", true);
        context.startActivity(intent);
    }

    /**
     * Forces a full init on the next transaction and closes the protocol helpers. It takes no lock
     * and does not check for a running request.
     */
    public void reset() {
        state = ClientState.NEED_INIT;

        if (peerCertificates != null) {
            peerCertificates.clear();
        }

        if (initializer != null) {
            initializer.close();
        }

        if (authenticator != null) {
            authenticator.close();
        }

        if (exchanger != null) {
            exchanger.close();
        }

        initData = null;
        exchangeData = null;
    }

    /**
     * Runs init and auth on the calling thread until READY_XCHG, then returns the peer chain. It
     * marks requestInProgress but leaves currentRequest unset, and always releases the flag in
     * finally, even when a step throws.
     */
    public List<Certificate> fetchCertificates(Context applicationContext) throws Asn1Exception{

        startCashboxService(applicationContext);
        synchronized(lock) {
            if (requestInProgress) {
                throw new RequestInProgressException("Other request in progress");
            }

            requestInProgress = true;
        }

        try {
            do {
                // An authenticate that ends in a retry returns to NEED_INIT, so the loop
                // initializes again.
                switch (state) {
                    case NEED_INIT:
                        initialize(applicationContext);
                        break;
                    case NEED_AUTH:
                        authenticate(applicationContext);
                        break;
                    case READY_XCHG:
                        break;
                    default:
                        throw new Asn1Exception("Critical error: client logic error.");
                }
            } while (state != ClientState.READY_XCHG);

            return CertificateChain2.normalizeChain(peerCertificates);
        } finally {
            synchronized(lock) {
                requestInProgress = false;
            }
        }
    }

    public void stop() {
        // Ends the running transaction loop at its next check and stops the transport.
        transactionDone.set(true);
        if(transport != null)
            transport.stop();

        if(exchangeRunning.get()) {
            // The exchange loop exits after its current request and sleep.
            exchangeStopRequested.set(true);
            return;
        }
    }

    public void shutdown() {
    }

    //endregion

    //region Logging
    public void enableLogging(Context context) {
        // Stored under the "LOG_ENABLE" preference key.
        PreferenceUtils.putBoolean(context, "LOG_ENABLE", true);
    }

    public void disableLogging(Context context) {
        PreferenceUtils.putBoolean(context, "LOG_ENABLE", false);
    }

    public void setLogLevel(int toleranceInHours) {
        CertificateChain2.setToleranceHours(toleranceInHours);
    }

    public void sendFinishBroadcast(Context context) {
        Intent intent = new Intent();
        // The intent carries only the action, with no component or extras.
        intent.setAction(ASAPClient.FINISH_ACTION);
        context.sendBroadcast(intent);
    }
    //endregion

    public void startExchangeLoop(final Context applicationContext, final int sleepBeforeDataRequestMS) {
        exchangeStopRequested.set(false);
        if(exchangeRunning.compareAndSet(false, true)) {
            LogUtils.info(applicationContext, logTag, "Start exchange");
            exchangeThread = new Thread(() -> {
                while(exchangeStopRequested.get() == false) {
                    try {
                        // set dataExchanger == null for stop waiting
                        executeSync(applicationContext, new ExchangeRequest(), ExchangeResponse.class, 500);
                    } catch (RequestInProgressException ex) {
                        LogUtils.info(applicationContext, logTag, "execute exchange not need");
                    } catch (Asn1Exception ex) {
                        LogUtils.info(applicationContext, logTag, "execute exchange exception - " + ex.getMessage());
                    }

                    try {
                        Thread.sleep(sleepBeforeDataRequestMS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                LogUtils.info(applicationContext, logTag, "Stop exchange");
                // Cleared only after the loop ends, so a later startExchangeLoop can start a new
                // thread.
                exchangeRunning.set(false);
            });
            exchangeThread.start();
        }
    }

    //region UTILS
    public void startCashboxService(Context applicationContext) {
       LogUtils.info(applicationContext, logTag, "===================== NEW ASAP CLIENT ======================");
        LogUtils.info(applicationContext, logTag, "ASAP versions: library-1.5.37 protocol-"+ PROTOCOL_VERSION + " client-" + CLIENT_VERSION);
                LogUtils.trace(applicationContext, logTag, String.format("Transport: %s", transport.getType().name()));
        // Addresses the service by explicit package and class.
        ComponentName cn = new ComponentName(getCashboxPackage(), CASHBOX_SERVICE_CLASS);
        Intent cashboxServiceIntent = new Intent();
        cashboxServiceIntent.putExtra("CLIENT_APP_PACKAGE", clientAppPackage);
        cashboxServiceIntent.putExtra("CLIENT_APP_PACKAGE_ACTIVITY", clientAppActivity);
        cashboxServiceIntent.setComponent(cn);

        // Android 8.0 (API 26) and above require startForegroundService for a service started from
        // the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext.startForegroundService(cashboxServiceIntent);
        } else {
            applicationContext.startService(cashboxServiceIntent);
        }
    }
    //endregion

}
