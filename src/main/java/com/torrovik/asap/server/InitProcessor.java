/*
 * Answers the INIT request with a server chain, a server nonce and a new init id. The outcome of
 * the last call is held in two fields: fail sets both error and result, while a successful process
 * sets only result. Error is only ever set to ERROR_BAD_REQUEST, so reset must clear it before the
 * next request. checkRequest only records a failure and does not stop process; the caller reads
 * getError between them. The server chain and the signing config must be set before either check
 * can pass.
 */
package com.torrovik.asap.server;

import android.util.Base64;

import app.security2.CertificateChain2;
import app.security2.Digest;
import codec.HexConverter;

import com.torrovik.asap.Crypto;
import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseTail;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.utils.SessionUtils;
import com.torrovik.asap.utils.StringUtils;

import exceptions.Asn1Exception;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * The server's INIT step. The client sends its certificate chain and a nonce, signed with its
 * key; its chain must end in the server's own root and its AUTH value must be its id. The answer
 * carries the server chain, a server nonce and a new init id (in AUTH), signed with the server key
 * over the answer and the client nonce.
 */
public class InitProcessor {

    /**
     * The response bytes are set on every outcome; authId, initId and session are filled only on
     * success and stay null after fail.
     */
    public static class Result {
        public byte[] response;
        public String authId;
        public String initId;
        public SessionEntry session;
    }

    /**
     * The server's own chain. Its last element is the root that a client chain has to end in, and
     * the whole chain is sent back Base64-encoded.
     */
    private List<Certificate> certificates;
    /**
     * Verifies the client's signature and signs the answer.
     */
    private Crypto config;
    /**
     * Zero, or ERROR_BAD_REQUEST after any failure since the last reset.
     */
    private int error;
    private Result result;

    public void reset() {
        error = 0;
        result = null;
    }

    public void setCertificates(List<Certificate> certificates) {
        this.certificates = certificates;
    }

    public void setConfig(Crypto config) {
        this.config = config;
    }

    public int getError() {
        return error;
    }

    public Result getResult() {
        return result;
    }

    /**
     * Checks only the shape: an INIT head with id and AUTH, a body with certificates and a nonce,
     * and a signed tail. Server setup is checked only when the shape passes.
     */
    public void checkRequest(RequestWrapper<?> request) {
        Head head = request.getHead();
        if (head == null || head.getState() != Head.State.INIT
                || StringUtils.isNullOrEmpty(head.getId()) || StringUtils.isNullOrEmpty(head.getAuth())
                || request.getBody() == null || !request.getBody().hasField(API.FIELD_CERTIFICATES) || !request.getBody().hasField(API.FIELD_NONCE)
                || request.getTail() == null || StringUtils.isNullOrEmpty(request.getTail().getSign())) {
            fail(request, "Bad INIT request");
        } else if (certificates == null || certificates.isEmpty() || config == null) {
            fail(request, "Server certificates or key not set");
        }
    }

    public void process(RequestWrapper<?> request) {
        try {
            // The certificates field is Base64 of UTF-8 text, which parseCertificates turns into a
            // list.
            List<Certificate> clientChain = CertificateChain2.parseCertificates(new String(Base64.decode(request.getBody().getData(API.FIELD_CERTIFICATES), Base64.DEFAULT), StandardCharsets.UTF_8));
            // Throws when the chain is shorter than two, does not end in the server root, or has a
            // bad or expired link.
            SessionUtils.verifyPeerChain(clientChain, certificates);
            // verifyPeerChain has already required at least two certificates, so index 0, the
            // client's own certificate, exists.
            Certificate client = clientChain.get(0);
            // AUTH is compared without case to the hex digest of the client certificate, so upper-
            // and lowercase hex both match.
            if (!request.getHead().getAuth().equalsIgnoreCase(SessionUtils.clientId(client))) {
                fail(request, "Client id does not match its certificate");
                return;
            }
            // The signature is checked against the client certificate over the hash of the
            // request's signed data; the tail carries it as hex.
            if (!config.verify(Digest.hash(request.signedData()), HexConverter.hexToBytes(request.getTail().getSign()), client)) {
                fail(request, "Bad signature");
                return;
            }
            byte[] clientNonce = Base64.decode(request.getBody().getData(API.FIELD_NONCE), Base64.DEFAULT);
            // 32 fresh random bytes, which are kept in the session and sent to the client.
            byte[] serverNonce = SessionUtils.nonce(32);
            // 32 hex digits, returned in the AUTH position of the answer head.
            String initId = SessionUtils.newId();

            List<Body.Field_V2> fields = new ArrayList<>();
            fields.add(new Body.Field_V2(API.FIELD_CERTIFICATES, "certificates", Format.B64,
                    Base64.encodeToString(CertificateChain2.encodeChain(certificates).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
            fields.add(new Body.Field_V2(API.FIELD_NONCE, "nonce", Format.B64, Base64.encodeToString(serverNonce, Base64.NO_WRAP)));
            // The head echoes the request id so that the client can match the answer to its
            // request.
            ResponseWrapper<Body.Field_V2> response = new ResponseWrapper<>(
                    new Head(Head.State.INIT, request.getHead().getId(), initId, API.PROTOCOL_VERSION),
                    new Body<>(fields), new ResponseTail(API.ERROR_OK, null, null));
            // The signature covers the answer's signed data followed by the client's nonce, so it
            // is bound to this request. signed returns a new wrapper, hence the reassignment.
            response = response.signed(HexConverter.toHex(config.sign(Digest.hash(SessionUtils.concat(response.signedData(), clientNonce)))));

            result = new Result();
            result.response = response.getBytes();
            result.authId = request.getHead().getAuth();
            result.initId = initId;
            // The session keeps the request id, the time, the client certificate and the server
            // nonce for the later steps.
            result.session = new SessionEntry(request.getHead().getId(), System.currentTimeMillis(), client, serverNonce);
        } catch (Asn1Exception e) {
            fail(request, e.getMessage());
        } catch (RuntimeException e) {
            fail(request, "Bad INIT request: " + e.getMessage());
        }
    }

    /**
     * Replaces any earlier result with an error reply built with no body, so the AUTH and session
     * fields of the result are null.
     */
    private void fail(RequestWrapper<?> request, String message) {
        error = API.ERROR_BAD_REQUEST;
        result = new Result();
        result.response = BaseProcessor.build(request, null, API.ERROR_BAD_REQUEST, message, null).getBytes();
    }
}
