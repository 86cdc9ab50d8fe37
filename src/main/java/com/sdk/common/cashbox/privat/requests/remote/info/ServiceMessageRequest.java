/*
 * Asks the host for list data through the cashbox logic and answers with the returned fields. The
 * request's msgType is carried beside those fields.
 */
package com.sdk.common.cashbox.privat.requests.remote.info;

import android.content.Context;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.responses.ParamsPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.requests.ListDataRequest;

import java.util.Collections;

/**
 * ServiceMessage getMerchantList / getMaskList: the host's list, its fields as params beside the
 * msgType.
 */
public class ServiceMessageRequest extends PrivateRequest {
    @Override
    protected PrivateResponse<?> respond(Context context) throws Exception {
        // answerMap puts msgType first and then adds the host's fields, so a host field with the
        // same name replaces it. A cancelled run becomes an error response.
        return answerMap(runOnHost(ListDataRequest.newBuilder().build()),
                Collections.singletonMap(ParamsPrivateResponse.MSG_TYPE, params.msgType));
    }
}
