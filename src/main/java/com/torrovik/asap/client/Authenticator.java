/*
 * Runs the AUTH step that turns INIT results into a session. start draws a session key and
 * encrypts it for the server's first certificate. It then signs the request together with the
 * server nonce and sends it once. The reply is accepted only after its MAC under the new key
 * checks out. close wipes the Session kept from the last start.
 */
package com.torrovik.asap.client;

import android.content.Context;
import android.util.Base64;

import app.security2.Digest;
import codec.HexConverter;

import com.torrovik.asap.Crypto;
import com.torrovik.asap.Transport;
import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.IField;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.utils.LogUtils;
import com.torrovik.asap.utils.SessionUtils;

import exceptions.Asn1Exception;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The client's AUTH step: a new session key goes to the server encrypted with the server
 * certificate, signed with the client key over the request and the server nonce. The server's
 * answer carries the session token and must bear the MAC of the new key.
 */
public class Authenticator<F extends IField> {
    private static final String TAG = "com.torrovik.asap.client.Authenticator";
    private static final int SESSION_KEY_LENGTH = 32;

    private final Context context;
    private final Crypto crypto;
    private Session session;

    public static class Session {
        private final String token;
        private final byte[] sessionKey;

        Session(String token, byte[] sessionKey) {
            this.token = token;
            this.sessionKey = sessionKey;
        }

        public String getToken() {
            return token;
        }

        public byte[] getSessionKey() {
            return sessionKey;
        }
    }

    public Authenticator(Context context, Crypto crypto) {
        this.context = context;
        this.crypto = crypto;
    }

    /**
     * The crypto argument overrides the one given at construction, and null falls back to that
     * one.
     */
    public Session start(Initializer.Result initData, Crypto crypto, Transport transport) throws Asn1Exception {
        if (crypto == null) {
            crypto = this.crypto;
        }
        if (initData == null) {
            throw new Asn1Exception("No INIT data");
        }
        byte[] sessionKey = SessionUtils.nonce(SESSION_KEY_LENGTH);
        List<Body.Field_V2> fields = new ArrayList<>();
        fields.add(new Body.Field_V2(API.FIELD_SESSION_KEY, "sessionKey", Format.B64,
                Base64.encodeToString(crypto.encrypt(sessionKey, initData.getCertificates().get(0)), Base64.NO_WRAP)));
        RequestWrapper<Body.Field_V2> request = Messages.request(Head.State.AUTH, SessionUtils.newId(), initData.getInitId(), fields);
        // signedData is taken after the fields are set, so the signature covers the encrypted key,
        // and appending the server nonce ties it to this INIT. The concatenation is hashed, signed
        // and hex-encoded, and the signed wrapper replaces request.
        request = request.signed(HexConverter.toHex(crypto.sign(Digest.hash(SessionUtils.concat(request.signedData(), initData.getServerNonce())))));

        LogUtils.info(context, TAG, "c -> s (AUTH)");
        // One attempt, with no delay between tries.
        ResponseWrapper<Body.Field_V2> response = Messages.send(context, transport, request, 1, 0);
        Messages.checkMac(response, sessionKey);
        // The token is read from the response head only after checkMac.
        session = new Session(response.getHead().getAuth(), sessionKey);
        return session;
    }

    public void close() {
        // Zeroes the key array in place. Callers holding getSessionKey() have the same array, so
        // their key is wiped too.
        if (session != null) Arrays.fill(session.sessionKey, (byte) 0);
    }
}
