package com.sdk.common.cashbox;

import android.content.Context;

import com.sdk.common.CashboxSettings;

/**
 * One cash-register protocol: its request handler takes a request as the transport received it and
 * gives the bytes that go back; the requests run in the given context.
 */
public abstract class Cashbox {
    protected Context context;
    private CashboxHandler<String, byte[]> requestHandler;

    public abstract CashboxSettings.ECRSettings.EcrType getEcrType();

    public void setContext(Context context) {
        this.context = context;
    }

    public CashboxHandler<String, byte[]> getRequestHandler() {
        return requestHandler;
    }

    protected void setRequestHandler(CashboxHandler<String, byte[]> requestHandler) {
        this.requestHandler = requestHandler;
    }
}
