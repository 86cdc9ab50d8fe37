/*
 * Adds an argument-free onPause signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface PauseCallback extends ErrorCallback {

    void onPause();

}
