/*
 * Answers the two data-exchange messages of a session: setGetMode picks which one process serves,
 * and BaseProcessor builds each answer, signed with the session key when one is set. In get mode
 * the host data goes back wrapped in a GetDataExchangeResponse; in set mode the answer is an empty
 * OK.
 */
package com.torrovik.asap.server;

import android.content.Context;

import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.GetDataExchangeResponse;
import com.torrovik.asap.protocol.HostData;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.utils.LogUtils;

/**
 * GETDATAEXCHANGE hands the pending host request to the client; SETDATAEXCHANGE acknowledges the
 * host's answer the client brings back.
 */
public class DataExchangeProcessor extends BaseProcessor {
    private static final String TAG = "com.torrovik.asap.server.DataExchangeProcessor";

    private boolean getMode;

    public void setGetMode(boolean getMode) {
        this.getMode = getMode;
    }

    public ResponseWrapper<?> buildNoExchangeResponse(RequestWrapper<?> request) {
        return build(request, null, API.ERROR_NO_EXCHANGE, "No data exchange", sessionKey);
    }

    /**
     * In set mode hostData is only logged; the answer's body object is null then.
     */
    public void process(Context context, RequestWrapper<?> request, HostData hostData, String sessionKeyName) {
        LogUtils.debug(context, TAG, (getMode ? "get " : "set ") + hostData + (sessionKeyName != null ? " session key " + sessionKeyName : ""));
        result = new Result(buildResponse(request, getMode ? new GetDataExchangeResponse(hostData) : null, API.ERROR_OK));
    }
}
