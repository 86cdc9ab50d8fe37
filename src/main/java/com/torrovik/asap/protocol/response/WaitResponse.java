package com.torrovik.asap.protocol.response;

import com.sdk.common.cashbox.response.Response;
import com.torrovik.asap.protocol.API;

/** The server's answer to an XCHG still in progress: poll again with the same id. */
public class WaitResponse extends Response {

    public WaitResponse() {
        opCode = API.OP_WAIT;
        setSuccess(true);
    }
}
