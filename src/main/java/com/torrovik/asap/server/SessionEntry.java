/*
 * Holds the server's state for one client across the INIT, AUTH and exchange steps. The INIT
 * fields are final and set once by the constructor; the AUTH and exchange fields stay null or zero
 * until their setters are called. Arrays are stored and returned as given, without copying, so a
 * caller that changes one changes the entry.
 */
package com.torrovik.asap.server;

import com.torrovik.asap.protocol.ResponseWrapper;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * One client session: its INIT (request id, time, the client's certificate as initData and the
 * server nonce as initKey), its AUTH (request id, time, cached response, session key) and its
 * last exchange.
 */
public class SessionEntry {
    private final String initRequestId;
    private final long initTime;
    private final Certificate initData;
    /**
     * The server nonce from INIT.
     */
    private final byte[] initKey;

    /**
     * The AUTH values, filled in together once the AUTH step has produced its response and key.
     */
    private String authRequestId;
    private long authTime;
    private byte[] authResponse;
    /**
     * Raw key bytes, as SessionUtils.mac takes them.
     */
    private byte[] sessionKey;

    /**
     * The id and reply of the most recent exchange, replaced by each later one.
     */
    private String exchangeRequestId;
    private ResponseWrapper<?> exchangeResponse;

    public SessionEntry(String initRequestId, long initTime, Certificate initData, byte[] initKey) {
        this.initRequestId = initRequestId;
        this.initTime = initTime;
        this.initData = initData;
        this.initKey = initKey;
    }

    public String getInitRequestId() {
        return initRequestId;
    }

    public long getInitTime() {
        return initTime;
    }

    public Certificate getInitData() {
        return initData;
    }

    public byte[] getInitKey() {
        return initKey;
    }

    public String getAuthRequestId() {
        return authRequestId;
    }

    public void setAuthRequestId(String authRequestId) {
        this.authRequestId = authRequestId;
    }

    public long getAuthTime() {
        return authTime;
    }

    public void setAuthTime(long authTime) {
        this.authTime = authTime;
    }

    public byte[] getAuthResponse() {
        return authResponse;
    }

    public void setAuthResponse(byte[] authResponse) {
        this.authResponse = authResponse;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getExchangeRequestId() {
        return exchangeRequestId;
    }

    public void setExchangeRequestId(String exchangeRequestId) {
        this.exchangeRequestId = exchangeRequestId;
    }

    public ResponseWrapper<?> getExchangeResponse() {
        return exchangeResponse;
    }

    public void setExchangeResponse(ResponseWrapper<?> exchangeResponse) {
        this.exchangeResponse = exchangeResponse;
    }
}
