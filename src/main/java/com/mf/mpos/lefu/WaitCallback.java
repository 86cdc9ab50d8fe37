/*
 * Adds an argument-free onWait signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface WaitCallback extends ErrorCallback {

    void onWait();

}
