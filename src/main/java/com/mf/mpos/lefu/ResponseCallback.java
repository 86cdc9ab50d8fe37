/*
 * Adds onResponse, which delivers one CommandRecord, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface ResponseCallback extends ErrorCallback {

    void onResponse(CommandRecord response);

}
