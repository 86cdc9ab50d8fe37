/*
 * Answers with the terminal vendor from the hardware layer and the device model from Build, as two
 * string params.
 */
package com.sdk.common.cashbox.privat.requests.local.system;

import android.content.Context;
import android.os.Build;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.responses.ParamsPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.torrovik.cardterminal.hal.AbstractTerminal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GetTerminalInfo: the terminal's vendor and model.
 */
public class GetTerminalInfoRequest extends PrivateRequest {
    @Override
    public boolean isExclusive() {
        return false;
    }

    @Override
    protected PrivateResponse<?> respond(Context context) {
        // A LinkedHashMap keeps insertion order, so the vendor entry comes before the model entry.
        Map<String, String> info = new LinkedHashMap<>();
        info.put(ParamsPrivateResponse.VENDOR, AbstractTerminal.getInstance().getVendor());
        info.put(ParamsPrivateResponse.MODEL, Build.MODEL);
        return mapResponse(info);
    }
}
