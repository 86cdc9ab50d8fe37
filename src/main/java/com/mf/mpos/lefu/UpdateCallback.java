/*
 * Adds an argument-free onUpdate signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface UpdateCallback extends ErrorCallback {

    void onUpdate();

}
