/*
 * Adds an argument-free onReady signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface ReadyCallback extends ErrorCallback {

    void onReady();

}
