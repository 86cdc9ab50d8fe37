/*
 * Adds an argument-free onConnect signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface ConnectCallback extends ErrorCallback {

    void onConnect();

}
