/*
 * Sends operation requests under an authenticated session. Each send serializes the request, MACs
 * it with the session key, sends it once with pingDelayMs, checks the reply's MAC and deserializes
 * the reply into type. The id is drawn once per sender, so every send repeats it. polling only
 * changes the log label from XCHG to PING.
 */
package com.torrovik.asap.client;

import android.content.Context;

import com.sdk.common.cashbox.response.Response;
import com.torrovik.asap.Crypto;
import com.torrovik.asap.Transport;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.IField;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.utils.LogUtils;
import com.torrovik.asap.utils.SessionUtils;

import exceptions.Asn1Exception;

/**
 * Sends one operation (XCHG) under the session token, signed with the session MAC. Every send of
 * the same sender carries the same id, so repeated sends poll for the answer; a wait answer comes
 * back as a response whose isWait() is true.
 */
public class ExchangeSender<F extends IField, T extends Response> {
    private static final String TAG = "com.torrovik.asap.client.ExchangeSender";

    private final Context context;
    private final Class<T> type;
    private final Crypto crypto;
    private final int pingDelayMs;
    private final String id = SessionUtils.newId();
    private boolean polling;

    public ExchangeSender(Context context, boolean wait, Class<T> type, Crypto crypto, int pingDelayMs) {
        this.context = context;
        // If wait is true at the start, even the first send logs as PING.
        this.polling = wait;
        this.type = type;
        this.crypto = crypto;
        this.pingDelayMs = pingDelayMs;
    }

    public T send(Request request, Authenticator.Session session, Transport transport) throws Asn1Exception {
        // A null session throws Asn1Exception before anything is sent.
        if (session == null) {
            throw new Asn1Exception("No session");
        }
        RequestWrapper<Body.Field_V2> message = Messages.request(Head.State.XCHG, id, session.getToken(), new FieldsSerializer().serialize(request));
        message = message.signed(SessionUtils.mac(session.getSessionKey(), message.signedData()));

        LogUtils.debug(context, TAG, polling ? "c -> s (PING " + id + ")" : "c -> s (XCHG " + id + ")");
        // This is set after logging, so the first send of a non-waiting sender logs XCHG and every
        // later one logs PING until close.
        polling = true;
        ResponseWrapper<Body.Field_V2> response = Messages.send(context, transport, message, 1, pingDelayMs);
        Messages.checkMac(response, session.getSessionKey());
        // The MAC is checked before the body is deserialized.
        return new FieldsDeserializer().deserialize(response, type);
    }

    public void close() {
        polling = false;
    }
}
