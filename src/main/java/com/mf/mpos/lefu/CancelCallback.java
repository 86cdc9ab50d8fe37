/*
 * Adds an argument-free onCancel signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface CancelCallback extends ErrorCallback {

    void onCancel();

}
