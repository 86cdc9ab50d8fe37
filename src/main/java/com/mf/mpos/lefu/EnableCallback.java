/*
 * Adds an argument-free onEnable signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface EnableCallback extends ErrorCallback {

    void onEnable();

}
