/*
 * Adds an argument-free onSuspend signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface SuspendCallback extends ErrorCallback {

    void onSuspend();

}
