package com.torrovik.asap.server;

import com.torrovik.asap.Crypto;
import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseTail;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.utils.SessionUtils;
import com.torrovik.asap.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * What the processors of session messages (XCHG, GET/SETDATAEXCHANGE) share: the auth header and
 * session MAC checks and the responses, signed with the session key when one is set.
 */
abstract class BaseProcessor {

    public static class Result {
        private final ResponseWrapper<?> response;

        Result(ResponseWrapper<?> response) {
            this.response = response;
        }

        public ResponseWrapper<?> getResponse() {
            return response;
        }
    }

    protected Crypto config;
    // Kept across reset: the answers built on the transport thread read it meanwhile
    protected volatile byte[] sessionKey;
    protected int error;
    protected Result result;

    public void reset() {
        error = 0;
        result = null;
    }

    public void setConfig(Crypto config) {
        this.config = config;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getError() {
        return error;
    }

    public Result getResult() {
        return result;
    }

    public void checkAuthHeader(RequestWrapper<?> request) {
        Head head = request.getHead();
        if (head == null || StringUtils.isNullOrEmpty(head.getAuth()) || StringUtils.isNullOrEmpty(head.getId())) {
            fail(request, API.ERROR_BAD_REQUEST, "Bad auth header");
        }
    }

    /** The TAIL must hold the session MAC of the request: anything changed on the way fails it. */
    public void checkSignature(RequestWrapper<?> request) {
        byte[] key = sessionKey;
        String sign = request.getTail() != null ? request.getTail().getSign() : null;
        if (key == null || sign == null || !macEquals(sign, SessionUtils.mac(key, request.signedData()))) {
            fail(request, API.ERROR_BAD_REQUEST, "Bad signature");
        }
    }

    // Case-insensitive comparison whose time does not depend on where the strings differ
    private static boolean macEquals(String sign, String expected) {
        if (expected == null) {
            return false;
        }
        return MessageDigest.isEqual(sign.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                expected.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    }

    public ResponseWrapper<?> buildInitRequired(RequestWrapper<?> request) {
        return build(request, null, API.ERROR_INIT_REQUIRED, "Init required", null);
    }

    public ResponseWrapper<?> buildAuthRequired(RequestWrapper<?> request) {
        return build(request, null, API.ERROR_AUTH_REQUIRED, "Auth required", null);
    }

    public ResponseWrapper<?> buildExchangeRequired(RequestWrapper<?> request) {
        return build(request, null, API.ERROR_EXCHANGE_REQUIRED, "Data exchange required", sessionKey);
    }

    public ResponseWrapper<?> buildResponse(RequestWrapper<?> request, Object responseObject, int errorCode) {
        return build(request, responseObject, errorCode, errorCode == API.ERROR_OK ? null : "Request failed", sessionKey);
    }

    protected void fail(RequestWrapper<?> request, int errorCode, String message) {
        error = errorCode;
        result = new Result(build(request, null, errorCode, message, sessionKey));
    }

    // The reply repeats state, id and auth of the request
    protected static ResponseWrapper<?> build(RequestWrapper<?> request, Object responseObject, int errorCode, String message, byte[] key) {
        Head in = request.getHead();
        Head head = in != null ? new Head(in.getState(), in.getId(), in.getAuth(), API.PROTOCOL_VERSION) : null;
        ResponseWrapper<?> response = request.getResponseWrapper(head, responseObject, new ResponseTail(errorCode, message, null));
        return key != null ? response.signed(SessionUtils.mac(key, response.signedData())) : response;
    }
}
