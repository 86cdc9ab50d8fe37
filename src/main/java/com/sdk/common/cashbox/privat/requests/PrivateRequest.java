package com.sdk.common.cashbox.privat.requests;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.CashboxRuntimeException;
import com.sdk.common.cashbox.privat.ErrorDescriptionException;
import com.sdk.common.cashbox.privat.ParamsBase;
import com.sdk.common.cashbox.privat.ResponseSerializer;
import com.sdk.common.cashbox.privat.responses.AgreementPrivateResponse;
import com.sdk.common.cashbox.privat.responses.ParamsPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.PurchasePrivateResponse;
import com.sdk.common.cashbox.requests.CashboxRequest;
import com.sdk.common.entities.Ecr;
import com.sdk.common.entities.EcrResult;
import com.sdk.common.logics.common.staterouter.StateRouter;

import java.math.BigDecimal;
import java.util.Map;

/**
 * A Privat request as the cash register sends it: {"method":…,"step":…,"params":{…}}. Its reply is
 * the response that respond builds; a failed request answers with the error flag set.
 */
public abstract class PrivateRequest {
    private static final String FAILED = "Request failed";
    private static final String BUSY = "Device is busy";
    private static final String CANCELLED = "Operation cancelled";

    @Expose @SerializedName("method")
    protected String method;
    @Expose @SerializedName("step")
    protected int step;
    @Expose @SerializedName("params")
    protected Params params;

    private transient boolean failed;

    /** The keys the requests take in their params; each request reads its own. */
    public static class Params extends ParamsBase {
        @Expose @SerializedName("amount")
        public String amount;
        @Expose @SerializedName("merchantId")
        public String merchantId;
        @Expose @SerializedName("rrn")
        public String rrn;
        @Expose @SerializedName("invoiceNumber")
        public String invoiceNumber;
        @Expose @SerializedName("msgType")
        public String msgType;
        @Expose @SerializedName("html")
        public String html;
    }

    /** An exclusive request runs only while no other exclusive one does. */
    public boolean isExclusive() {
        return true;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public byte[] execute(Context context) {
        if (failed) {
            return ResponseSerializer.toBytes(errorResponse(FAILED));
        }
        try {
            return ResponseSerializer.toBytes(respond(context));
        } catch (ErrorDescriptionException e) {
            return ResponseSerializer.toBytes(errorResponse(e.getErrorDescription()));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new CashboxRuntimeException(String.valueOf(e.getMessage()));
        }
    }

    public byte[] busyResponse() {
        return ResponseSerializer.toBytes(errorResponse(BUSY));
    }

    protected abstract PrivateResponse<?> respond(Context context) throws Exception;

    protected PrivateResponse<ParamsBase> newResponse() {
        return new PrivateResponse<>(method, step);
    }

    protected PrivateResponse<ParamsBase> errorResponse(String description) {
        PrivateResponse<ParamsBase> response = newResponse();
        response.setError(true);
        response.setErrorDescription(description);
        return response;
    }

    protected String merchantId() {
        return params == null ? null : params.merchantId;
    }

    /** The amount in minor units ("15.00" is 1500); null when the request gives none. */
    protected Long amount() {
        return params == null || params.amount == null ? null : new BigDecimal(params.amount).movePointRight(2).longValueExact();
    }

    /** Runs the operation on the host through the cashbox logic and gives its end. */
    protected EcrResult runOnHost(CashboxRequest request) throws Exception {
        request.setMerchantId(merchantId());
        EcrResult result = StateRouter.getInstance().getCashboxLogic().execute(request);
        if (result == null) {
            throw new ErrorDescriptionException(CANCELLED);
        }
        return result;
    }

    /** The response with the host's ECR fields, under the names the host gave them, as params. */
    protected <T extends ParamsBase> PrivateResponse<T> answer(PrivateResponse<T> response, EcrResult result, Class<T> paramsType) {
        Gson gson = new Gson();
        response.setParams(gson.fromJson(gson.toJsonTree(new Ecr(result.getEcr())), paramsType));
        return withOutcome(response, result);
    }

    /** As answer, with the ECR fields as a plain map of params. */
    protected PrivateResponse<?> answerMap(EcrResult result, Map<String, String> extra) {
        Ecr fields = new Ecr(extra);
        fields.putAll(new Ecr(result.getEcr()));
        return withOutcome(mapResponse(fields), result);
    }

    /** A response whose params are the given map. */
    protected PrivateResponse<ParamsPrivateResponse.MapParams> mapResponse(Map<String, String> params) {
        PrivateResponse<ParamsPrivateResponse.MapParams> response = new ParamsPrivateResponse(newResponse());
        response.setParams(ParamsPrivateResponse.MapParams.newBuilder().withParams(params).build());
        return response;
    }

    private static <T extends ParamsBase> PrivateResponse<T> withOutcome(PrivateResponse<T> response, EcrResult result) {
        response.setError(!result.isSuccess());
        if (!result.isSuccess()) {
            response.setErrorDescription(result.getErrorMessage());
        }
        return response;
    }

    /** A payment's answer: the Service* installment methods answer with an agreement. */
    protected PrivateResponse<?> answerPayment(EcrResult result) {
        if (method.startsWith("Service")) {
            return answer(new AgreementPrivateResponse(newResponse()), result, AgreementPrivateResponse.AgreementParams.class);
        }
        return answer(new PurchasePrivateResponse(newResponse()), result, PurchasePrivateResponse.PurchaseParams.class);
    }
}
