/*
 * Runs the server side of AUTH for one attempt. setConfig, setCertificates, setInitData and
 * setInitKey supply the server key, the chain, the client's INIT certificate and the nonce; then
 * checkRequest validates the message, setupPayload decrypts the 32-byte session key and process
 * verifies the client signature and builds the MAC-signed answer. Each step records a failure in
 * error and result through fail, and reset clears the per-attempt state while keeping config and
 * certificates.
 */
package com.torrovik.asap.server;

import android.util.Base64;

import app.security2.Digest;
import codec.HexConverter;

import com.torrovik.asap.Crypto;
import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseTail;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.utils.SessionUtils;
import com.torrovik.asap.utils.StringUtils;

import exceptions.Asn1Exception;

import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * The server's AUTH step. The client sends a session key encrypted for the server, signed with
 * its key over the request and the server nonce of its INIT. The answer carries the session
 * token (in AUTH) and the session MAC, which shows the key arrived.
 */
public class AuthProcessor {

    /**
     * After a successful process all three fields are set; after fail only response is, holding
     * the error answer.
     */
    public static class Result {
        public byte[] response;
        public byte[] sessionKey;
        public String token;
    }

    private static final int SESSION_KEY_LENGTH = 32;

    private Crypto config;
    private List<Certificate> certificates;
    private Certificate initData;
    private byte[] initKey;
    private byte[] sessionKey;
    private int error;
    private Result result;

    public void reset() {
        error = 0;
        result = null;
        initData = null;
        initKey = null;
        sessionKey = null;
    }

    public void setConfig(Crypto config) {
        this.config = config;
    }

    public void setCertificates(List<Certificate> certificates) {
        this.certificates = certificates;
    }

    /** The client's certificate from its INIT. */
    public void setInitData(Certificate initData) {
        this.initData = initData;
    }

    /** The server nonce sent in the INIT answer. */
    public void setInitKey(byte[] initKey) {
        this.initKey = initKey;
    }

    public int getError() {
        return error;
    }

    public Result getResult() {
        return result;
    }

    public void checkRequest(RequestWrapper<?> request) {
        Head head = request.getHead();
        // A missing head, id, auth value, session key field or TAIL signature, or a state other
        // than AUTH, rejects the request before the configuration is checked at all.
        if (head == null || head.getState() != Head.State.AUTH
                || StringUtils.isNullOrEmpty(head.getId()) || StringUtils.isNullOrEmpty(head.getAuth())
                || request.getBody() == null || !request.getBody().hasField(API.FIELD_SESSION_KEY)
                || request.getTail() == null || StringUtils.isNullOrEmpty(request.getTail().getSign())) {
            fail(request, "Bad AUTH request");
        } else if (config == null || certificates == null || certificates.isEmpty()) {
            fail(request, "Server certificates or key not set");
        }
    }

    public byte[] buildReinitResponse(RequestWrapper<?> request) {
        // Built with a null key, so this answer carries no MAC.
        return BaseProcessor.build(request, null, API.ERROR_INIT_REQUIRED, "Init required", null).getBytes();
    }

    /** Decrypts the session key with the server key. */
    public void setupPayload(RequestWrapper<?> request) {
        try {
            // Relies on checkRequest having passed: config and the session key field are used
            // without null checks, and a failure in Base64 decoding or decryption lands in the
            // catch below.
            byte[] key = config.decrypt(Base64.decode(request.getBody().getData(API.FIELD_SESSION_KEY), Base64.DEFAULT));
            // Any decrypted length other than 32 bytes is refused, leaving sessionKey null so that
            // process fails as well.
            if (key.length != SESSION_KEY_LENGTH) {
                fail(request, "Bad session key");
                return;
            }
            sessionKey = key;
        } catch (Asn1Exception | RuntimeException e) {
            fail(request, "Cannot decrypt session key");
        }
    }

    public void process(RequestWrapper<?> request) {
        try {
            // The signature covers the request's signed data followed by the nonce from
            // setInitKey, hashed, and is checked against the client certificate from setInitData;
            // without both of them and a session key the request fails here.
            if (initData == null || initKey == null || sessionKey == null
                    || !config.verify(Digest.hash(SessionUtils.concat(request.signedData(), initKey)), HexConverter.hexToBytes(request.getTail().getSign()), initData)) {
                fail(request, "Bad signature");
                return;
            }
            // The token mixes the client's auth value with SessionUtils.newId() through
            // config.digest and is sent as hex.
            String token = HexConverter.toHex(config.digest(request.getHead().getAuth(), SessionUtils.newId()));
            ResponseWrapper<Body.Field_V2> response = new ResponseWrapper<>(new Head(Head.State.AUTH, request.getHead().getId(), token, API.PROTOCOL_VERSION),
                    new Body<>(), new ResponseTail(API.ERROR_OK, null, null));
            // The MAC is taken only after head and body are final, over the response's signed
            // data, so only a holder of the session key the client sent can check it.
            response = response.signed(SessionUtils.mac(sessionKey, response.signedData()));

            result = new Result();
            result.response = response.getBytes();
            result.sessionKey = sessionKey;
            result.token = token;
        } catch (Asn1Exception e) {
            fail(request, e.getMessage());
        } catch (RuntimeException e) {
            fail(request, "Bad AUTH request: " + e.getMessage());
        }
    }

    private void fail(RequestWrapper<?> request, String message) {
        // Every failure reports API.ERROR_BAD_REQUEST whatever the message, and the answer is
        // built without a key, so it carries no MAC.
        error = API.ERROR_BAD_REQUEST;
        result = new Result();
        result.response = BaseProcessor.build(request, null, API.ERROR_BAD_REQUEST, message, null).getBytes();
    }
}
