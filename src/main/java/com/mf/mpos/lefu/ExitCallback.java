/*
 * Adds an argument-free onExit signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface ExitCallback extends ErrorCallback {

    void onExit();

}
