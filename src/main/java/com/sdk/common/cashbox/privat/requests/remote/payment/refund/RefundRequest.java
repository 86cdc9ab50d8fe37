/*
 * Runs a refund of params.amount against params.rrn on the host. The installment refund subclasses
 * reuse this unchanged.
 */
package com.sdk.common.cashbox.privat.requests.remote.payment.refund;

import android.content.Context;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.requests.CashboxRefundRequest;

/**
 * Refund: returns params.amount of the purchase with params.rrn on the host.
 */
public class RefundRequest extends PrivateRequest {
    @Override
    protected PrivateResponse<?> respond(Context context) throws Exception {
        // The rrn goes in as the transaction number. As with a purchase, a method name starting
        // with "Service" makes the answer an agreement.
        return answerPayment(runOnHost(CashboxRefundRequest.newBuilder().setAmount(amount()).setTrxNumber(params.rrn).build()));
    }
}
