/*
 * Reports the outcome of the last operation kept in EcrTransactionContext, together with the
 * request's msgType. The outcome is its success flag, error code and error message.
 */
package com.sdk.common.cashbox.privat.requests.local.system;

import android.content.Context;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.responses.ParamsPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.entities.EcrResult;
import com.sdk.common.processing.transactioncontext.EcrTransactionContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ServiceMessage of any other msgType: the result of the last operation, as the terminal kept it.
 */
public class SystemServiceMessageRequest extends PrivateRequest {
    @Override
    public boolean isExclusive() {
        return false;
    }

    @Override
    protected PrivateResponse<?> respond(Context context) {
        EcrResult last = EcrTransactionContext.getInstance().getEcrResult();
        // A LinkedHashMap keeps the params in the order msgType, result, code, description.
        Map<String, String> status = new LinkedHashMap<>();
        status.put(ParamsPrivateResponse.MSG_TYPE, params.msgType);
        // When no operation has run yet, all three status fields are empty strings rather than
        // absent. A stored success gives "true" here.
        status.put(ParamsPrivateResponse.LAST_RESULT, last == null ? "" : String.valueOf(last.isSuccess()));
        status.put(ParamsPrivateResponse.LAST_STAT_MSG_CODE, last == null ? "" : last.getErrorCode());
        status.put(ParamsPrivateResponse.LAST_STAT_MSG_DESCRIPTION, last == null ? "" : last.getErrorMessage());
        return mapResponse(status);
    }
}
