/*
 * Adds an argument-free onFinish signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface FinishCallback extends ErrorCallback {

    void onFinish();

}
