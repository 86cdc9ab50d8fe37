/*
 * Asks the terminal for its pending host request. fetch sends an empty GETDATAEXCHANGE under the
 * session token with a fresh id and MACs it with the session key. It passes ATTEMPTS and
 * pingDelayMs to Messages.send, then checks the reply's MAC and deserializes the reply.
 */
package com.torrovik.asap.client;

import android.content.Context;

import com.torrovik.asap.Crypto;
import com.torrovik.asap.Transport;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.GetDataExchangeResponse;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.IField;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.utils.SessionUtils;

import exceptions.Asn1Exception;

import java.util.ArrayList;

/**
 * GETDATAEXCHANGE: fetches the host request the terminal waits to have performed. Throws
 * HostDataException when there is none.
 */
public class HostDataFetcher<F extends IField> {
    private static final int ATTEMPTS = 3;

    private final Context context;
    private final Crypto crypto;
    private final long pingDelayMs;

    public HostDataFetcher(Context context, Crypto crypto, long pingDelayMs) {
        this.context = context;
        this.crypto = crypto;
        this.pingDelayMs = pingDelayMs;
    }

    public GetDataExchangeResponse fetch(Authenticator.Session session, Transport transport) throws Asn1Exception {
        // A new id is drawn on each call, unlike in ExchangeSender, so each fetch is a separate
        // request.
        RequestWrapper<Body.Field_V2> message = Messages.request(Head.State.GETDATAEXCHANGE, SessionUtils.newId(), session.getToken(), new ArrayList<>());
        message = message.signed(SessionUtils.mac(session.getSessionKey(), message.signedData()));
        ResponseWrapper<Body.Field_V2> response = Messages.send(context, transport, message, ATTEMPTS, pingDelayMs);
        // The reply is MAC-checked with the session key before its fields are read.
        Messages.checkMac(response, session.getSessionKey());
        return new FieldsDeserializer().deserialize(response, GetDataExchangeResponse.class);
    }
}
