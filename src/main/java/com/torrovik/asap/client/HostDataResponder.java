/*
 * Returns the host's answer to the terminal. respond wraps the Base64 body and the error code in a
 * SETDATAEXCHANGE request with a fresh id and MACs it with the session key. It sends the request
 * with 3 attempts spaced by pingDelayMs and checks the reply's MAC.
 */
package com.torrovik.asap.client;

import android.content.Context;

import com.torrovik.asap.Crypto;
import com.torrovik.asap.Transport;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.IField;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.SetDataExchangeRequest;
import com.torrovik.asap.utils.SessionUtils;

import exceptions.Asn1Exception;

/** SETDATAEXCHANGE: hands the host's answer (Base64 body and error) back to the terminal. */
public class HostDataResponder<F extends IField> {
    private static final int ATTEMPTS = 3;

    private final Context context;
    private final Crypto crypto;
    private final long pingDelayMs;

    public HostDataResponder(Context context, Crypto crypto, long pingDelayMs) {
        this.context = context;
        this.crypto = crypto;
        this.pingDelayMs = pingDelayMs;
    }

    public void respond(String dataBase64, int error, Authenticator.Session session, Transport transport) throws Asn1Exception {
        // error travels alongside the body; following HostDataExchanger, 0 means the host
        // answered.
        RequestWrapper<Body.Field_V2> message = Messages.request(Head.State.SETDATAEXCHANGE, SessionUtils.newId(), session.getToken(),
                new FieldsSerializer().serialize(new SetDataExchangeRequest(dataBase64, error)));
        message = message.signed(SessionUtils.mac(session.getSessionKey(), message.signedData()));
        ResponseWrapper<Body.Field_V2> response = Messages.send(context, transport, message, ATTEMPTS, pingDelayMs);
        // The reply's body is not read; only its MAC is checked, and respond returns nothing.
        Messages.checkMac(response, session.getSessionKey());
    }
}
