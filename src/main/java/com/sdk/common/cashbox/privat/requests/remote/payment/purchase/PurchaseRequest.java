/*
 * Runs a sale of params.amount on the host. Subclasses inherit this and differ only by their
 * method name.
 */
package com.sdk.common.cashbox.privat.requests.remote.payment.purchase;

import android.content.Context;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.requests.CashboxSaleRequest;

/**
 * Purchase: a sale of params.amount on the host.
 */
public class PurchaseRequest extends PrivateRequest {
    @Override
    protected PrivateResponse<?> respond(Context context) throws Exception {
        // answerPayment uses the method name: "Purchase" gets purchase params, and any method
        // starting with "Service" gets agreement params.
        return answerPayment(runOnHost(CashboxSaleRequest.newBuilder().setAmount(amount()).build()));
    }
}
