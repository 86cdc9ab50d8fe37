package com.sdk.common.cashbox.privat.requests.remote.payment;

import android.content.Context;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.requests.CashboxBalanceRequest;

/**
 * GetBalance: the card's balance from the host, its fields as params.
 */
public class GetBalanceRequest extends PrivateRequest {
    @Override
    protected PrivateResponse<?> respond(Context context) throws Exception {
        return answerMap(runOnHost(CashboxBalanceRequest.newBuilder().build()), null);
    }
}
