/*
 * Answers a Privat audit call by running a default report request on the host and wrapping the
 * outcome in a receipt response.
 */
package com.sdk.common.cashbox.privat.requests.remote.payment.verify;

import android.content.Context;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.ReceiptPrivateResponse;
import com.sdk.common.cashbox.requests.CashboxReportRequest;

/**
 * Audit: the totals report from the host, answered with its receipt.
 */
public class AuditRequest extends PrivateRequest {
    @Override
    protected PrivateResponse<?> respond(Context context) throws Exception {
        // No builder setters are called, so the command carries the REPORT operation code,
        // ecrParam 0 from commandMode, and a null token and merchant id.
        return answer(new ReceiptPrivateResponse(newResponse()), runOnHost(CashboxReportRequest.newBuilder().build()),
                ReceiptPrivateResponse.ReceiptParams.class);
    }
}
