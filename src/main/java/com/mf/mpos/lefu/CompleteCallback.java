/*
 * Adds an argument-free onComplete signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface CompleteCallback extends ErrorCallback {

    void onComplete();

}
