/*
 * Sends a void of params.invoiceNumber to the host and answers with withdrawal params built from
 * the host's fields.
 */
package com.sdk.common.cashbox.privat.requests.remote.payment;

import android.content.Context;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.WithdrawalPrivateResponse;
import com.sdk.common.cashbox.requests.CashboxVoidRequest;

/**
 * Withdrawal (and WithdrawalPartly, with params.amount): voids the operation params.invoiceNumber
 * on the host.
 */
public class WithdrawalRequest extends PrivateRequest {
    @Override
    protected PrivateResponse<?> respond(Context context) throws Exception {
        // amount() is null when params.amount is absent and is in minor units otherwise ("12.50"
        // gives 1250). An amount with more than two decimals, such as "12.505", throws an
        // ArithmeticException out of execute.
        return answer(new WithdrawalPrivateResponse(newResponse()),
                runOnHost(CashboxVoidRequest.newBuilder().setAmount(amount()).setTrxNumber(params.invoiceNumber).build()),
                WithdrawalPrivateResponse.WithdrawalParams.class);
    }
}
