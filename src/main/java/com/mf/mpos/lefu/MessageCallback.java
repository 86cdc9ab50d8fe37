/*
 * Adds onMessage, which delivers one string, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface MessageCallback extends ErrorCallback {

    void onMessage(String message);

}
