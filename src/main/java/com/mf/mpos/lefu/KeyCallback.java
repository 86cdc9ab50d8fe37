/*
 * Adds an argument-free onKey signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface KeyCallback extends ErrorCallback {

    void onKey();

}
