package com.torrovik.asap.protocol.response;

import com.sdk.common.cashbox.response.Response;

/** Result type of an ExchangeRequest; the host data relay completes it without fields. */
public class ExchangeResponse extends Response {
}
