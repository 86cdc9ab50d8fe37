/*
 * Adds an argument-free onStart signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface StartCallback extends ErrorCallback {

    void onStart();

}
