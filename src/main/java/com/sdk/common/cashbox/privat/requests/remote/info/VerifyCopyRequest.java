/*
 * Fetches the log data from the host and answers with it as receipt params. The error flag comes
 * from the host's result.
 */
package com.sdk.common.cashbox.privat.requests.remote.info;

import android.content.Context;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.ReceiptPrivateResponse;
import com.sdk.common.cashbox.requests.CashboxLogRequest;

/**
 * VerifyCopy: the copy of the last reconciliation's receipt, from the host's log.
 */
public class VerifyCopyRequest extends PrivateRequest {
    @Override
    protected PrivateResponse<?> respond(Context context) throws Exception {
        // runOnHost sets the merchant id first, and a null result from the host becomes an
        // "Operation cancelled" error response.
        return answer(new ReceiptPrivateResponse(newResponse()), runOnHost(CashboxLogRequest.newBuilder().build()),
                ReceiptPrivateResponse.ReceiptParams.class);
    }
}
