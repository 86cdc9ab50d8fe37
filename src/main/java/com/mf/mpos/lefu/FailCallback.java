/*
 * Adds an argument-free onFail signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface FailCallback extends ErrorCallback {

    void onFail();

}
