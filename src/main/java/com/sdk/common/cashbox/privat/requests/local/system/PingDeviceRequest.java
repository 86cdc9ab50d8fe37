/*
 * Answers with an empty, non-error response that echoes the request's method and step.
 */
package com.sdk.common.cashbox.privat.requests.local.system;

import android.content.Context;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;

/**
 * PingDevice: the terminal answers that it is there.
 */
public class PingDeviceRequest extends PrivateRequest {
    @Override
    public boolean isExclusive() {
        return false;
    }

    @Override
    protected PrivateResponse<?> respond(Context context) {
        return newResponse();
    }
}
