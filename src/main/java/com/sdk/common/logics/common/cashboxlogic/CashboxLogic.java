package com.sdk.common.logics.common.cashboxlogic;

import android.content.Context;

import com.google.gson.Gson;
import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.LogRequest;
import com.torrovik.asap.protocol.request.PaymentRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.ReportRequest;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.CashboxSettings;
import com.sdk.common.CashboxSettingsStorage;
import com.sdk.common.cashbox.CashboxHandler;
import com.sdk.common.cashbox.privat.PrivatCashbox;
import com.sdk.common.cashbox.requests.CashboxBalanceRequest;
import com.sdk.common.cashbox.requests.CashboxLogRequest;
import com.sdk.common.cashbox.requests.CashboxReconciliationRequest;
import com.sdk.common.cashbox.requests.CashboxRefundRequest;
import com.sdk.common.cashbox.requests.CashboxReportRequest;
import com.sdk.common.cashbox.requests.CashboxRequest;
import com.sdk.common.cashbox.requests.CashboxSaleRequest;
import com.sdk.common.cashbox.requests.CashboxVoidRequest;
import com.sdk.common.cashbox.response.BalanceResponse;
import com.sdk.common.cashbox.response.ErrorReason;
import com.sdk.common.cashbox.response.LogResponse;
import com.sdk.common.cashbox.response.PaymentResponse;
import com.sdk.common.cashbox.response.ReconciliationResponse;
import com.sdk.common.cashbox.response.RefundResponse;
import com.sdk.common.cashbox.response.ReportResponse;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.cashbox.response.SaleResponse;
import com.sdk.common.cashbox.response.VoidResponse;
import com.sdk.common.cashbox.transport.TransportManager;
import com.sdk.common.entities.EcrResult;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.entities.AriaEntityType;
import com.sdk.common.processing.ContextPreferences;
import com.sdk.common.processing.events.EcrResultEvent;
import com.sdk.common.processing.events.IdleEvent;
import com.sdk.common.processing.transactioncontext.EcrTransactionContext;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The cash-register side of the payment logic: runs the transport of the stored CashboxSettings,
 * hands each request to the host flow as the ECR data of the IDLE answer and answers with the
 * transaction's result. Its ECR request of the running operation lives in EcrTransactionContext.
 */
public class CashboxLogic<SR extends StateRouter> {
    private static final String TAG = "CashboxLogic";

    protected final SR stateRouter;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final TransportManager transportManager = new TransportManager();
    private final BlockingQueue<EcrEnd> results = new LinkedBlockingQueue<>();

    /** A transaction's end as EcrResultEvent posts it; a null result ends it without one. */
    private static final class EcrEnd {
        final EcrResult result;

        EcrEnd(EcrResult result) {
            this.result = result;
        }
    }

    public CashboxLogic(SR stateRouter) {
        this.stateRouter = stateRouter;
    }

    /**
     * Starts the transport that the stored settings name; the ASAP transport's operations come to
     * executeAsap, the Privat requests to a PrivatCashbox.
     */
    public void start() {
        if (running.compareAndSet(false, true)) {
            Logger.instance().d(TAG, "start");
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            Context context = stateRouter.getGlobalManager().getContextHolder().getContext();
            CashboxSettings settings = CashboxSettingsStorage.loadSettings(context);
            transportManager.updateSettings(settings, context);
            if (settings.getEcrSettings() != null
                    && settings.getEcrSettings().getProtocol() == CashboxSettings.ECRSettings.EcrProtocol.ASAP) {
                transportManager.setHandler((CashboxHandler<Request, Response>) this::executeAsap);
            } else if (settings.getEcrSettings() != null
                    && settings.getEcrSettings().getProtocol() == CashboxSettings.ECRSettings.EcrProtocol.PRIVAT) {
                PrivatCashbox cashbox = new PrivatCashbox();
                cashbox.setContext(context);
                transportManager.setHandler(cashbox.getRequestHandler());
            }
        }
    }

    /**
     * Called when the host's IDLE comes (the ECR data of a request are taken then) or the cashbox
     * is finished; the transport keeps running.
     */
    public void stop() {
        if (running.compareAndSet(true, false)) {
            Logger.instance().d(TAG, "stop");
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    /**
     * Drops the ECR request and result of the last operation.
     */
    public void reset() {
        EcrTransactionContext.getInstance().setEcrCommand(null);
        EcrTransactionContext.getInstance().setEcrResult(null);
    }

    public void forceStop() {
        onClickForceStop();
    }

    /** Ends a waiting operation without a result, and the transport. */
    public void onClickForceStop() {
        Logger.instance().d(TAG, "onClickForceStop");
        stop();
        transportManager.stopTransport();
        results.offer(new EcrEnd(null));
        reset();
    }

    @Subscribe
    public void onEcrResult(EcrResultEvent event) {
        results.offer(new EcrEnd(event.getEcrResult()));
    }

    /**
     * Runs one cash-register request: its command becomes the ECR data of the host's IDLE, and the
     * transaction's end (END_TRX, ECR_RESULT, a local flow's result) is returned, null when the
     * operation ended without one.
     */
    public EcrResult execute(CashboxRequest request) throws InterruptedException {
        Context context = stateRouter.getGlobalManager().getContextHolder().getContext();
        results.clear();
        ContextPreferences.getInstance().setEcr(context, true);
        // the host exchange stops at each ECR transaction's end: a request starts it again
        stateRouter.getPaymentLogic().start();
        EventBus.getDefault().post(new IdleEvent(request.toCommand()));
        return results.take().result;
    }

    /**
     * An ASAP operation run as a cash-register request; the answer carries the host's ECR fields
     * under their response names, success and the error reason.
     */
    public Response executeAsap(Request request) {
        CashboxRequest cashboxRequest = toCashboxRequest(request);
        Response response = newResponse(request.getOpCode());
        if (cashboxRequest == null || response == null) {
            Logger.instance().w(TAG, "Unsupported ASAP operation " + request.getOpCode());
            return new Response();
        }
        EcrResult result;
        try {
            result = execute(cashboxRequest);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result = null;
        }
        if (result != null && result.getEcr() != null) {
            Gson gson = new Gson();
            response = gson.fromJson(gson.toJsonTree(result.getEcr()), response.getClass());
        }
        response.setOpCode(request.getOpCode());
        response.setSuccess(result != null && result.isSuccess());
        response.setErrorReason(result != null && result.isSuccess() ? ErrorReason.NO_ERROR : ErrorReason.OTHER_ERROR);
        response.setErrorMessage(result == null ? null : result.getErrorMessage());
        return response;
    }

    private static CashboxRequest toCashboxRequest(Request request) {
        if (request instanceof SaleRequest) {
            SaleRequest r = (SaleRequest) request;
            return CashboxSaleRequest.newBuilder().setAmount(r.getAmount()).setCurrency(r.getCurrency()).setToken(r.getToken()).build();
        } else if (request instanceof PaymentRequest) {
            PaymentRequest r = (PaymentRequest) request;
            return CashboxSaleRequest.newBuilder().setOperationCode(AriaEntityType.PAYMENT.getValue())
                    .setAmount(r.getAmount()).setCurrency(r.getCurrency()).setToken(r.getToken()).build();
        } else if (request instanceof VoidRequest) {
            VoidRequest r = (VoidRequest) request;
            return CashboxVoidRequest.newBuilder().setAmount(r.getAmount()).setCurrency(r.getCurrency())
                    .setTrxNumber(r.getTrxNumber()).setToken(r.getToken()).build();
        } else if (request instanceof RefundRequest) {
            RefundRequest r = (RefundRequest) request;
            return CashboxRefundRequest.newBuilder().setAmount(r.getAmount()).setCurrency(r.getCurrency())
                    .setTrxNumber(r.getTrxNumber()).setToken(r.getToken()).build();
        } else if (request instanceof BalanceRequest) {
            BalanceRequest r = (BalanceRequest) request;
            return CashboxBalanceRequest.newBuilder().setCurrency(r.getCurrency()).setToken(r.getToken()).build();
        } else if (request instanceof ReconciliationRequest) {
            return CashboxReconciliationRequest.newBuilder().setToken(((ReconciliationRequest) request).getToken()).build();
        } else if (request instanceof ReportRequest) {
            return CashboxReportRequest.newBuilder().setCommandMode(((ReportRequest) request).getCommandMode()).build();
        } else if (request instanceof LogRequest) {
            return CashboxLogRequest.newBuilder().build();
        }
        return null;
    }

    private static Response newResponse(int opCode) {
        if (opCode == AriaEntityType.SALE.getValue()) return new SaleResponse();
        if (opCode == AriaEntityType.PAYMENT.getValue()) return new PaymentResponse();
        if (opCode == AriaEntityType.VOID.getValue()) return new VoidResponse();
        if (opCode == AriaEntityType.REFUND.getValue()) return new RefundResponse();
        if (opCode == AriaEntityType.BALANCE.getValue()) return new BalanceResponse();
        if (opCode == AriaEntityType.RECONCILIATION.getValue()) return new ReconciliationResponse();
        if (opCode == AriaEntityType.REPORT.getValue()) return new ReportResponse();
        if (opCode == AriaEntityType.LOG.getValue()) return new LogResponse();
        return null;
    }
}
