package com.torrovik.asap.server;

import android.content.Context;

import com.sdk.common.cashbox.response.Response;
import com.torrovik.asap.protocol.request.Request;

import exceptions.Asn1Exception;

/**
 * Carries out an operation a client asked for (on the server's worker thread) and returns its
 * result; the terminal's cashbox logic implements it.
 */
public interface ResponseCallback {
    Response onRequest(Context context, Request request) throws Asn1Exception;
}
