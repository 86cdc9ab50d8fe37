/*
 * Adds an argument-free onQuit signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface QuitCallback extends ErrorCallback {

    void onQuit();

}
