/*
 * Answers whether the device has a connected active network, as the text "true" or "false" under
 * params.result.
 */
package com.sdk.common.cashbox.privat.requests.local.system;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.responses.ParamsPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;

import java.util.Collections;

/**
 * CheckConnection: whether the terminal has a network to the host, as params.result.
 */
public class CheckConnectionRequest extends PrivateRequest {
    @Override
    public boolean isExclusive() {
        return false;
    }

    @Override
    protected PrivateResponse<?> respond(Context context) {
        // getActiveNetworkInfo returns null when there is no active network, and the null test
        // below turns that case into "false".
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return mapResponse(Collections.singletonMap(
                ParamsPrivateResponse.RESULT, String.valueOf(network != null && network.isConnected())));
    }
}
