/*
 * Starts the app-wide ASAP server on run and stops it on stop, handing each incoming request to
 * the handler the base class holds at that moment. Any exception while loading the chain or key,
 * or while starting the server, is logged as a warning and not rethrown, so run returns normally
 * and the server stays down.
 */
package com.sdk.common.cashbox.transport;

import android.content.Context;
import android.util.Log;

import com.sdk.common.CashboxSettings;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.rkl.CertStore;
import com.sdk.common.rkl.RemoteKeyLoader;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.server.AsapServer;
import com.torrovik.utils.logger.Logger;

/**
 * The ASAP connection: the app's ASAP server, serving with the terminal's certificate chain and
 * private key from onboarding, hands each operation to the handler.
 */
public class AsapTransport extends MessageTransport<Request, Response> {
    private static final String TAG = "AsapTransport";

    private final Context context;

    public AsapTransport(final Context context, final CashboxSettings settings) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // The handler is looked up on each request, not when the server starts, so a handler
            // set after run still takes effect.
            AsapServer.getInstance().start(context, CertStore.getChainPem(context),
                    new RemoteKeyLoader().getPrivateKeyPem(context), (ctx, request) -> getHandler().handle(request));
        } catch (Exception e) {
            Logger.instance().w(TAG, "ASAP server not started: " + Log.getStackTraceString(e));
        }
    }

    @Override
    public void stop() {
        AsapServer.getInstance().stop();
    }
}
