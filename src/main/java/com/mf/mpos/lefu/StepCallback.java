/*
 * Adds an argument-free onStep signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface StepCallback extends ErrorCallback {

    void onStep();

}
