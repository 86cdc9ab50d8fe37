/*
 * Adds an argument-free onStop signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface StopCallback extends ErrorCallback {

    void onStop();

}
