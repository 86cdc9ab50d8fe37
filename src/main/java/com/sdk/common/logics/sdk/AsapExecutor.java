/*
 * Turns transaction requests into a launch of AriaPaymentActivity and then runs them against the
 * ASAP client. The init factories store the operation name and its arguments in a Bundle wrapped
 * in a BundleInitable; starting it puts that Bundle into the Intent that execute later reads on a
 * pooled worker thread. execute checks onboarding certificates until a check succeeds, then maps
 * the operation to a request, a preallocated response and a response class, and calls executeSync.
 * Whatever happens, the response is flattened into a Bundle and returned through
 * ResultCallback.onFinish with RESULT_OK.
 */
package com.sdk.common.logics.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.torrovik.asap.client.ASAPClient;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.CardDataRequest;
import com.torrovik.asap.protocol.request.LogRequest;
import com.torrovik.asap.protocol.request.PaymentRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.ReportRequest;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.StatusRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.sdk.common.cashbox.response.BalanceResponse;
import com.sdk.common.cashbox.response.CardDataResponse;
import com.sdk.common.cashbox.response.ErrorReason;
import com.sdk.common.cashbox.response.LogResponse;
import com.sdk.common.cashbox.response.PaymentResponse;
import com.sdk.common.cashbox.response.ReconciliationResponse;
import com.sdk.common.cashbox.response.RefundResponse;
import com.sdk.common.cashbox.response.ReportResponse;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.cashbox.response.SaleResponse;
import com.sdk.common.cashbox.response.StatusResponse;
import com.sdk.common.cashbox.response.VoidResponse;
import com.torrovik.asap.server.AsapServer;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.Translator;
import com.sdk.common.logics.common.staterouter.StateRouter;

import errors.RequestInProgressException;
import exceptions.Asn1Exception;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class AsapExecutor {

    private final static String TAG = AsapExecutor.class.getName();
    /**
     * These keys are shared by the init factories, which write the transaction Bundle, and by
     * getDataByOperation, which reads it. Renaming a key on only one side makes the read fall back
     * to its default.
     */
    private static final String OPERATION = "operation";
    private static final String AMOUNT = "amount";
    private static final String CURRENCY = "currency";
    private static final String TOKEN = "token";
    private static final String RECEIPT = "receipt";
    private static final String TRX_NUMBER = "trxNumber";
    private static final String COMMAND_MODE = "commandMode";
    private static final String RRN = "rrn";

    /**
     * Cached pool: each execute call submits one task, which gets an idle thread or a new one, so
     * separate calls can run at the same time.
     */
    private static ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    /**
     * Caches the result of the onboarding check. Once true it stays true unless reset through the
     * setter, and checkOnboarding is no longer called; a false result is checked again on the next
     * execute.
     */
    private static boolean isServerCertificatesChecked = false;

    public static boolean isServerCertificatesChecked() {
        return isServerCertificatesChecked;
    }

    public static void setServerCertificatesChecked(boolean serverCertificatesChecked) {
        isServerCertificatesChecked = serverCertificatesChecked;
    }

    private static AsapExecutor instance = null;

    /**
     * Creates the single instance lazily on the first call; execute is the only public instance
     * method.
     */
    public static AsapExecutor getInstance() {
        if (instance == null) instance = new AsapExecutor();
        return instance;
    }

    /**
     * Launcher returned to callers. The request code goes to startActivityForResult, so the result
     * comes back to the caller's onActivityResult with that code.
     */
    public interface Initable {
        void start(Activity activity, int requestCode);
    }

    /**
     * Called from the worker thread running execute: onMessage only when an exception was caught,
     * and onFinish once at the end.
     */
    public interface ResultCallback {
        void onMessage(String message, long showTime);
        void onFinish(int resultCode, Intent intent);
    }

    private static final class BundleInitable implements AsapExecutor.Initable {
        public static final String BUNDLE_KEY = "bundle";
        public Bundle bundle;

        @Override
        public void start(Activity activity, int requestCode) {
            // Explicit Intent to AriaPaymentActivity. The Bundle travels under BUNDLE_KEY, which
            // execute reads back with getBundle.
            Intent intent = new Intent(activity, AriaPaymentActivity.class);
            intent.putExtra(BUNDLE_KEY, this.bundle);
            activity.startActivityForResult(intent, requestCode);
        }

        void setBundle(Bundle bundle) {
            this.bundle = bundle;
        }
    }

    /**
     * The hex codes are matched only by fromCode; the Bundle carries the constant's name, which is
     * resolved with fromName.
     */
    public enum Operation {
        SALE(0x01),
        VOID(0x04),
        BALANCE(0x0D),
        REFUND(0x1D),
        CARD_DATA(0x1E),
        STATUS(0x1F),
        RECONCILIATION(0x3B),
        PAYMENT(0x3D),
        LOG(0x65),
        REPORT(0x66),

        UNKNOWN(0x00);

        private final int code;

        Operation(int code) {
            this.code = code;
        }

        /**
         * Linear search over values(); a code with no match gives UNKNOWN, not null.
         */
        public static Operation fromCode(int code) {
            for (Operation os: values()) {
                if (os.code == code) return os;
            }
            return UNKNOWN;
        }

        /**
         * Exact, case-sensitive match on the constant name; a null or unrecognised name gives
         * UNKNOWN, never null.
         */
        public static Operation fromName(String name) {
            for (Operation os: values()) {
                if (os.name().equals(name)) return os;
            }
            return UNKNOWN;
        }
    }

    /**
     * Amount is stored as a long and currency as an int, matching getLong and getInt in
     * getDataByOperation. A value stored under another type would read back as the default 0.
     */
    public static Initable initSale(long amount, int currency, String trxNumber) {
        BundleInitable initiable = new BundleInitable();
        Bundle bundle = new Bundle();
        bundle.putString(OPERATION, Operation.SALE.name());
        bundle.putLong(AMOUNT, amount);
        bundle.putInt(CURRENCY, currency);
        bundle.putString(TRX_NUMBER, trxNumber);
        initiable.setBundle(bundle);
        return initiable;
    }

    public static Initable initPayment(long amount, int currency, String trxNumber) {
        BundleInitable initiable = new BundleInitable();
        Bundle bundle = new Bundle();
        bundle.putString(OPERATION, Operation.PAYMENT.name());
        bundle.putLong(AMOUNT, amount);
        bundle.putInt(CURRENCY, currency);
        bundle.putString(TRX_NUMBER, trxNumber);
        initiable.setBundle(bundle);
        return initiable;
    }

    /**
     * Adds the receipt string that VoidRequest receives. It is read without a default, so a
     * missing receipt arrives as null.
     */
    public static Initable initVoid(long amount, int currency, String receipt, String trxNumber) {
        BundleInitable initiable = new BundleInitable();
        Bundle bundle = new Bundle();
        bundle.putString(OPERATION, Operation.VOID.name());
        bundle.putLong(AMOUNT, amount);
        bundle.putInt(CURRENCY, currency);
        bundle.putString(RECEIPT, receipt);
        bundle.putString(TRX_NUMBER, trxNumber);
        initiable.setBundle(bundle);
        return initiable;
    }

    /**
     * Adds the rrn string that RefundRequest receives; it is read back with getString(RRN).
     */
    public static Initable initRefund(long amount, int currency, String rrn, String trxNumber) {
        BundleInitable initiable = new BundleInitable();
        Bundle bundle = new Bundle();
        bundle.putString(OPERATION, Operation.REFUND.name());
        bundle.putLong(AMOUNT, amount);
        bundle.putInt(CURRENCY, currency);
        bundle.putString(RRN, rrn);
        bundle.putString(TRX_NUMBER, trxNumber);
        initiable.setBundle(bundle);
        return initiable;
    }

    public static Initable initBalance(int currency, String trxNumber) {
        BundleInitable initiable = new BundleInitable();
        Bundle bundle = new Bundle();
        bundle.putString(OPERATION, Operation.BALANCE.name());
        bundle.putInt(CURRENCY, currency);
        bundle.putString(TRX_NUMBER, trxNumber);
        initiable.setBundle(bundle);
        return initiable;
    }

    public static Initable initReconciliation(String trxNumber) {
        BundleInitable initiable = new BundleInitable();
        Bundle bundle = new Bundle();
        bundle.putString(OPERATION, Operation.RECONCILIATION.name());
        bundle.putString(TRX_NUMBER, trxNumber);
        initiable.setBundle(bundle);
        return initiable;
    }

    public static Initable initLog(String trxNumber) {
        BundleInitable initiable = new BundleInitable();
        Bundle bundle = new Bundle();
        bundle.putString(OPERATION, Operation.LOG.name());
        bundle.putString(TRX_NUMBER, trxNumber);
        initiable.setBundle(bundle);
        return initiable;
    }

    /**
     * Stores commandMode as an int; getDataByOperation builds the report request from commandMode
     * alone.
     */
    public static Initable initReport(String trxNumber, int commandMode) {
        BundleInitable initiable = new BundleInitable();
        Bundle bundle = new Bundle();
        bundle.putString(OPERATION, Operation.REPORT.name());
        bundle.putString(TRX_NUMBER, trxNumber);
        bundle.putInt(COMMAND_MODE, commandMode);
        initiable.setBundle(bundle);
        return initiable;
    }

    /**
     * Puts only the operation name, so getDataByOperation builds the card-data request from
     * defaults: amount 0, currency 0 and a null trxNumber.
     */
    public static Initable initCardData() {
        BundleInitable initiable = new BundleInitable();
        Bundle bundle = new Bundle();
        bundle.putString(OPERATION, Operation.CARD_DATA.name());
        initiable.setBundle(bundle);
        return initiable;
    }

    /**
     * Carries only the operation name, because the status request is built with no arguments.
     */
    public static Initable initStatus() {
        BundleInitable initiable = new BundleInitable();
        Bundle bundle = new Bundle();
        bundle.putString(OPERATION, Operation.STATUS.name());
        initiable.setBundle(bundle);
        return initiable;
    }

    /**
     * Holds what one execute call works with: the request, a response preallocated so that an
     * error can still be reported, and the class executeSync should produce. It is a non-static
     * inner class, so it needs an AsapExecutor instance.
     */
    private class RequestResponseData {
        private Request request;
        private Response response;
        private Class<? extends Response> responseClass;

        public RequestResponseData(final Request request, final Response response, final Class<? extends Response> responseClass) {
            this.request = request;
            this.response = response;
            this.responseClass = responseClass;
        }

        /**
         * Empty holder used before the operation is known. Its null response means no response
         * extra is returned when the call fails early.
         */
        public RequestResponseData() {
        }

        public void setRequest(Request request) {
            this.request = request;
        }

        public void setResponse(Response response) {
            this.response = response;
        }

        public void setResponseClass(Class<? extends Response> responseClass) {
            this.responseClass = responseClass;
        }

        public Request getRequest() {
            return this.request;
        }

        public Response getResponse() {
            return this.response;
        }

        public Class<? extends Response> getResponseClass() {
            return this.responseClass;
        }

        public String toString() {
            return "AsapExecutor.RequestResponseData(request=" + this.getRequest() + ", response=" + this.getResponse() + ", responseClass=" + this.getResponseClass() + ")";
        }
    }

    /**
     * Maps an operation to its request, response and response class, filling absent Bundle values
     * with defaults (amount 0, currency 0, trxNumber null). UNKNOWN matches no case, so all three
     * fields come back null.
     */
    private RequestResponseData getDataByOperation(Operation operation, Bundle transactionBundle) {

        Request request = null;
        Response response = null;
        Class<? extends Response> responseClass = null;

        switch (operation) {
            case SALE:
                responseClass = SaleResponse.class;
                request = SaleRequest.getDefault(
                        transactionBundle.getLong(AMOUNT, 0L),
                        transactionBundle.getInt(CURRENCY, 0),
                        transactionBundle.getString(TRX_NUMBER, null));
                // Sale, void, refund, balance, reconciliation, log and report responses are
                // constructed with their request; payment, card-data and status responses are not.
                response = new SaleResponse((SaleRequest) request);
                break;

            case PAYMENT:
                responseClass = PaymentResponse.class;
                request = PaymentRequest.getDefault(
                        transactionBundle.getLong(AMOUNT, 0L),
                        transactionBundle.getInt(CURRENCY, 0),
                        transactionBundle.getString(TRX_NUMBER, null));
                response = new PaymentResponse();
                break;

            case VOID:
                responseClass = VoidResponse.class;
                request = VoidRequest.getDefault(
                        transactionBundle.getLong(AMOUNT, 0L),
                        transactionBundle.getInt(CURRENCY, 0),
                        transactionBundle.getString(RECEIPT),
                        transactionBundle.getString(TRX_NUMBER, null));
                response = new VoidResponse((VoidRequest) request);
                break;

            case REFUND:
                responseClass = RefundResponse.class;
                request = RefundRequest.getDefault(
                        transactionBundle.getLong(AMOUNT, 0L),
                        transactionBundle.getInt(CURRENCY, 0),
                        transactionBundle.getString(RRN),
                        transactionBundle.getString(TRX_NUMBER, null));
                response = new RefundResponse((RefundRequest) request);
                break;

            case BALANCE:
                responseClass = BalanceResponse.class;
                request = BalanceRequest.getDefault(
                        transactionBundle.getInt(CURRENCY, 0),
                        transactionBundle.getString(TRX_NUMBER, null));
                response = new BalanceResponse((BalanceRequest) request);
                break;

            case RECONCILIATION:
                responseClass = ReconciliationResponse.class;
                request = ReconciliationRequest.getDefault(
                        transactionBundle.getString(TRX_NUMBER, null));
                response = new ReconciliationResponse((ReconciliationRequest) request);
                break;

            case LOG:
                responseClass = LogResponse.class;
                request = LogRequest.getDefault(
                        transactionBundle.getString(TRX_NUMBER));
                response = new LogResponse((LogRequest) request);
                break;

            case REPORT:
                responseClass = ReportResponse.class;
                // Only commandMode is read here, as 0 when it is absent.
                request = ReportRequest.getDefault(
                        transactionBundle.getInt(COMMAND_MODE));
                response = new ReportResponse((ReportRequest) request);
                break;

            case CARD_DATA:
                responseClass = CardDataResponse.class;
                request = CardDataRequest.getDefault(
                        transactionBundle.getLong(AMOUNT, 0L),
                        transactionBundle.getInt(CURRENCY, 0),
                        transactionBundle.getString(TRX_NUMBER, null));
                response = new CardDataResponse();
                break;

            case STATUS:
                responseClass = StatusResponse.class;
                request = new StatusRequest();
                response = new StatusResponse();
                break;
        }
        return new RequestResponseData(request, response, responseClass);
    }

    /**
     * Runs the onboarding check only while the cached flag is false, and stores its result. A
     * failed check throws, which execute reports as an error before any request is built.
     */
    private void checkServerCertificates() throws Exception {
        if (!isServerCertificatesChecked()) {
            setServerCertificatesChecked(StateRouter.getInstance().getOnboardingMediator().checkOnboarding());
            if (!isServerCertificatesChecked()) {
                throw new Exception("Invalid certificates. Do onboarding at first");
            }
        }
    }

    /**
     * Marks the response as failed with OTHER_ERROR; a null response is left alone.
     */
    private void setError(Response response, String errorMessage) {
        if (response == null) return;
        response.setSuccess(false);
        response.setErrorReason(ErrorReason.OTHER_ERROR);
    }

    /**
     * Flattens the response into a Bundle through FieldsSerializer. STR and B64 fields become
     * strings. INT fields become a long when the field code is 0 and an int otherwise, so a code-0
     * field with data "1500" is stored as putLong(name, 1500L).
     */
    private Bundle responseToBundle (Response response) {
        Bundle responseBundle = new Bundle();
        try {
            FieldsSerializer serializer = new FieldsSerializer();
            List<Body.Field_V2> fields = serializer.serialize(response);
            for (int i = 0; i < fields.size(); i++) {
                Body.Field_V2 field = fields.get(i);
                if (field.getFormat() == Format.STR) {
                    responseBundle.putString(field.getName(), field.getData());
                }
                else if (field.getFormat() == Format.INT) {
                    if (field.getCode() == 0) responseBundle.putLong(field.getName(), Long.parseLong(field.getData()));
                    else responseBundle.putInt(field.getName(), Integer.parseInt(field.getData()));
                }
                else if (field.getFormat() == Format.B64) {
                    responseBundle.putString(field.getName(), field.getData());
                }
            }
        } catch (Asn1Exception e) {
            e.printStackTrace();
        }
        // Added after the fields, so these two keys are always present and overwrite any
        // serialized field with the same name.
        responseBundle.putBoolean("success", response.isSuccess());
        responseBundle.putInt("errorReason", response.getErrorReason().value);
        return responseBundle;
    }

    public void execute(final Intent intent, final ResultCallback callback) {
        // All the work, including both callback calls, runs on the pool thread, so the callbacks
        // cannot assume they are on the main thread.
        Runnable runnable = () -> {
            Intent resultData = new Intent();
            Operation operation = null;
            RequestResponseData requestResponseData = new RequestResponseData();
            try {
                // Checked first, so without successful onboarding no extras are read and no
                // response extra is returned.
                checkServerCertificates();

                if (intent.getExtras() != null) {
                    Bundle transactionBundle = intent.getExtras().getBundle(BundleInitable.BUNDLE_KEY);

                    if (transactionBundle != null) {
                        operation = Operation.fromName(transactionBundle.getString(OPERATION));

                        if (operation != null) {
                            requestResponseData = getDataByOperation(operation, transactionBundle);
                            // executeSync runs synchronously with the global config's context. On
                            // success its result replaces the preallocated response; if it throws,
                            // the preallocated response is kept for the error path.
                            requestResponseData.setResponse(ASAPClient.getInstance().executeSync(StateRouter.getInstance().getGlobalManager().getConfig().getContext(), requestResponseData.getRequest(), requestResponseData.getResponseClass()));
                        } else {
                            throw new Exception("Bad request. Lookup operation is failed");
                        }
                    } else {
                        throw new Exception("Bad request. Empty operation bundle");
                    }
                } else {
                    throw new Exception("Bad request. No extras");
                }
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                String errorStackTrace = "";

                // In-progress requests and expired certificates get translated messages, and
                // serialization errors keep their own message. Any other exception also logs its
                // stack trace and resets both the ASAP client and the server before the next call.
                if (e instanceof RequestInProgressException) {
                    errorMessage = Translator.getInstance().get("OPERATION_IN_PROGRESS");
                } else if ("Certificate expired".equals(errorMessage)) {
                    errorMessage = Translator.getInstance().get("CERT_EXPIRE_MSG");
                } else if (e instanceof Asn1Exception) {
                    // serialization errors keep the original message and do not reset the connection
                } else {
                    errorStackTrace = Log.getStackTraceString(e);
                    ASAPClient.getInstance().reset();
                    AsapServer.getInstance().reset();
                }
                // Only the preallocated response can be marked here; if the failure came before
                // getDataByOperation, it is null and nothing is set.
                setError(requestResponseData.getResponse(), errorMessage);
                // Shown for 5000 ms. AriaPaymentActivity blocks this thread for that long, so
                // onFinish is called about five seconds later.
                callback.onMessage(errorMessage, 5_000);
                Logger.instance().w(TAG, String.format("Get exception while proccess operation: %s\n%s", errorMessage, errorStackTrace));
            } finally {
                // The response extra is present only when a response exists, so the caller has to
                // handle its absence.
                if (requestResponseData.getResponse() != null) {
                    resultData.putExtra("response", responseToBundle(requestResponseData.getResponse()));
                }
                // The enum goes in as a Serializable extra; it is null when the failure came
                // before the operation was looked up.
                resultData.putExtra("operation", operation);
                // The result code is RESULT_OK even on failure; the outcome is carried in the
                // response Bundle's success and errorReason keys.
                callback.onFinish(Activity.RESULT_OK, resultData);
            }
        };
        executor.submit(runnable);
    }
}
