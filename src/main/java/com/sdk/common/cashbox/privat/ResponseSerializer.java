/*
 * Turns a response object into JSON bytes with Gson. Only @Expose fields are kept, and MapParams
 * is written through StringMapSerializer as a flat JSON object.
 */
package com.sdk.common.cashbox.privat;

import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.google.gson.GsonBuilder;
import com.sdk.common.cashbox.privat.responses.ParamsPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;

import java.util.Objects;

public class ResponseSerializer {
    private static final String LOG_TAG = "ResponseSerializer";
    public static byte[] toBytes(PrivateResponse data) {
        if (data == null) return null;
        String json = toJson(data);
        // toJson logs and returns null when Gson throws, so a serialization failure surfaces here
        // as a NullPointerException rather than a null result.
        Objects.requireNonNull(json);
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        return json.getBytes();
    }

    private static String toJson(PrivateResponse data) {
        try {
            return new GsonBuilder()
                    .registerTypeAdapter(ParamsPrivateResponse.MapParams.class,
                            new StringMapSerializer())
                    .excludeFieldsWithoutExposeAnnotation()
                    .create()
                    .toJson(data, PrivateResponse.class);
        } catch (Exception e) {
            Logger.instance().e(LOG_TAG, Log.getStackTraceString(e));
        }
        return null;
    }
}
