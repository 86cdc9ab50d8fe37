/*
 * Adds an argument-free onDisconnect signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface DisconnectCallback extends ErrorCallback {

    void onDisconnect();

}
