/*
 * Cashbox for the PRIVAT ECR type. It installs a handler that turns each incoming JSON string into
 * a request object, executes it and returns its bytes followed by a zero byte. Exclusive requests
 * share one AtomicBoolean, so only one runs at a time; an exclusive request arriving meanwhile
 * gets its busy response instead. If an exception is thrown, the request is marked failed and
 * executed again to build its failure reply.
 */
package com.sdk.common.cashbox.privat;

import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.google.gson.GsonBuilder;
import com.sdk.common.CashboxSettings;
import com.sdk.common.cashbox.Cashbox;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;

import java.util.concurrent.atomic.AtomicBoolean;

public class PrivatCashbox extends Cashbox {

    private static final String LOG_TAG = "PrivatCashbox";
    private static final byte DEFAULT_FLAG = 0;
    private AtomicBoolean inProgress = new AtomicBoolean(false);

    public PrivatCashbox() {
        setRequestHandler(data -> {
            byte[] result = null;
            PrivateRequest req = null;
            try {
                req = parseRequest(data);
                if (req.isExclusive()) {
                    // compareAndSet claims the flag atomically; if execute throws, the catch block
                    // clears the flag again.
                    if (inProgress.compareAndSet(false, true)) {
                        result = req.execute(context);
                        inProgress.set(false);
                    } else {
                        result = req.busyResponse();
                    }
                } else {
                    result = req.execute(context);
                }
            } catch (Exception e) {
                Logger.instance().e(LOG_TAG, Log.getStackTraceString(e));
                // If parsing fails or yields null, req is null here and the handler ends up
                // returning null.
                if (req != null) {
                    req.setFailed(true);
                    if (req.isExclusive()) {
                        inProgress.set(false);
                    }
                    // A second execute after setFailed builds the failure reply; an exception
                    // thrown here is not caught and leaves the handler.
                    result = req.execute(context);
                }
            }
            if (result != null) {
                // Append a terminating zero byte.
                byte[] res = new byte[result.length + 1];
                // Example: a 5-byte response becomes 6 bytes, with DEFAULT_FLAG (0) in the last
                // position.
                System.arraycopy(result, 0, res, 0, result.length);
                res[result.length] = DEFAULT_FLAG;
                return res;
            }
            return null;
        });
    }

    /**
     * RequestDeserializer chooses the subclass and parses it with its own Gson, so the Expose
     * filter set here does not apply to that subclass's fields.
     */
    public static PrivateRequest parseRequest(String requestJson) {
        return new GsonBuilder().registerTypeAdapter(PrivateRequest.class, new RequestDeserializer()).excludeFieldsWithoutExposeAnnotation().create().fromJson(requestJson, PrivateRequest.class);
    }

    @Override
    public CashboxSettings.ECRSettings.EcrType getEcrType() {
        return CashboxSettings.ECRSettings.EcrType.PRIVAT;
    }
}
