package com.torrovik.asap.protocol.request;

/** Runs the host data relay (GETDATAEXCHANGE / SETDATAEXCHANGE) instead of an operation. */
public class ExchangeRequest extends Request {

    public ExchangeRequest() {
        super(0);
    }
}
