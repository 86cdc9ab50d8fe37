/*
 * Adds an argument-free onReset signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface ResetCallback extends ErrorCallback {

    void onReset();

}
