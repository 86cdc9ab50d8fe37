/*
 * Adds an argument-free onTimeout signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface TimeoutCallback extends ErrorCallback {

    void onTimeout();

}
