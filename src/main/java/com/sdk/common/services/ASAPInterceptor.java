/*
 * An OkHttp interceptor that, while its flag is on, sends each request through AriaHttpBridge.
 * When the flag is off, the request passes down the chain unchanged.
 */
package com.sdk.common.services;

import com.sdk.common.services.aria.AriaHttpBridge;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class ASAPInterceptor implements Interceptor {

    private static final String TAG = "ASAPInterceptor";

    private boolean isASAP = false;

    public ASAPInterceptor(boolean isASAP)
    {
        setIsASAP(isASAP);
    }

    public void setIsASAP(boolean enabled)
    {
        this.isASAP = enabled;
    }


    @Override
    public Response intercept(Chain chain) throws IOException {
        if(isASAP) {
            // The bridge's response is returned directly, so the remaining interceptors and the
            // normal network call are skipped.
            return AriaHttpBridge.INSTANCE.execute(chain.request());
        }
        return chain.proceed(chain.request());
    }
}
