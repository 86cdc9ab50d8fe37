/*
 * Static helpers shared by the client steps, holding no state. request builds an unsigned wrapper
 * stamped with the client VERSION. send writes it as UTF-8 XML, calls the transport and retries
 * only on timeout, parses the reply, turns its TAIL error into an exception, and finally checks
 * that the reply echoes the request id. checkMac is the check for answers protected by a session
 * key instead of a certificate signature.
 */
package com.torrovik.asap.client;

import android.content.Context;

import com.torrovik.asap.Settings;
import com.torrovik.asap.Transport;
import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.utils.LogUtils;
import com.torrovik.asap.utils.SessionUtils;

import errors.AuthException;
import errors.ConnectionException;
import errors.DataExchangeRequiredException;
import errors.HostDataException;
import errors.ParseException;
import errors.RetryException;

import exceptions.Asn1Exception;
import exceptions.TimeoutException;
import exceptions.WrapperException;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Building, sending and checking the client's messages. */
final class Messages {
    private static final String TAG = "com.torrovik.asap.client.Messages";

    private Messages() {
    }

    static RequestWrapper<Body.Field_V2> request(Head.State state, String id, String auth, List<Body.Field_V2> fields) {
        // The TAIL is left null; the caller signs afterwards, as Initializer does with signed().
        return new RequestWrapper<>(new Head(state, id, auth, ASAPClient.VERSION), new Body<>(fields), null);
    }

    /**
     * Sends the request and reads the answer, trying up to attempts times when no answer comes
     * (pauseMs apart). The answer must carry the request's id and error 0; other errors become the
     * exceptions the client's state machine acts on.
     */
    static ResponseWrapper<Body.Field_V2> send(Context context, Transport transport, RequestWrapper<Body.Field_V2> request, int attempts, long pauseMs) throws Asn1Exception {
        byte[] message = request.toXmlString().getBytes(StandardCharsets.UTF_8);
        byte[] reply = null;
        // The loop runs until a reply arrives. For example, with attempts 3 and pauseMs 500, the
        // first two timeouts each pause 500 ms and the third throws ConnectionException. A null
        // reply raises ParseException instead.
        for (int attempt = 1; reply == null; attempt++) {
            try {
                // The timeout is read from Settings on every attempt.
                reply = transport.exchange(context, message, Settings.getEffectiveTimeout());
                if (reply == null) {
                    throw new ParseException("Empty answer to " + request.getHead().getState());
                }
            } catch (TimeoutException e) {
                if (attempt >= attempts) {
                    throw new ConnectionException("No answer to " + request.getHead().getState());
                }
                pause(pauseMs);
            }
        }
        ResponseWrapper<Body.Field_V2> response;
        try {
            // A reply that does not parse is reported as ParseException, naming the request's
            // state.
            response = ResponseWrapper.fromResult(reply);
        } catch (WrapperException e) {
            throw new ParseException("Cannot parse answer to " + request.getHead().getState());
        }
        // Runs before the id comparison, so an error answer raises its mapped exception even when
        // its id does not match.
        checkError(response);
        // Ids are compared ignoring case; a reply with no HEAD is treated like a reply to another
        // request.
        if (response.getHead() == null || !request.getHead().getId().equalsIgnoreCase(response.getHead().getId())) {
            throw new ParseException("Answer to another request");
        }
        LogUtils.trace(context, TAG, "c <- s (" + request.getHead().getState() + ")");
        return response;
    }

    /** The answer must carry the session MAC: anything changed on the way fails it. */
    static void checkMac(ResponseWrapper<?> response, byte[] sessionKey) throws Asn1Exception {
        String sign = response.getTail().getSign();
        // Recomputes the MAC of the answer's signed data with the session key and compares the hex
        // strings ignoring case; a missing SIGN fails as well.
        if (sign == null || !sign.equalsIgnoreCase(SessionUtils.mac(sessionKey, response.signedData()))) {
            throw new Asn1Exception("Answer signature is not valid");
        }
    }

    /**
     * Maps the TAIL error codes 1 to 4 to the exceptions the state machine reacts to. Any other
     * non-zero code becomes Asn1Exception; for example, error 400 with no MESSAGE gives "Request
     * refused (400)".
     */
    private static void checkError(ResponseWrapper<?> response) throws Asn1Exception {
        if (response.getTail() == null) {
            throw new ParseException("Answer without TAIL");
        }
        String message = response.getTail().getMessage();
        switch (response.getTail().getError()) {
            case API.ERROR_OK:
                return;
            case API.ERROR_INIT_REQUIRED:
                throw new RetryException(message);
            case API.ERROR_AUTH_REQUIRED:
                throw new AuthException(message);
            case API.ERROR_EXCHANGE_REQUIRED:
                throw new DataExchangeRequiredException(message);
            case API.ERROR_NO_EXCHANGE:
                throw new HostDataException(message);
            default:
                throw new Asn1Exception((message != null ? message : "Request refused") + " (" + response.getTail().getError() + ")");
        }
    }

    private static void pause(long ms) {
        try {
            // With pauseMs 0 the sleep returns at once. On interrupt the flag is set again and the
            // retry loop keeps going.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
