/*
 * Adds onAction, which delivers one TransactionAction, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface ActionCallback extends ErrorCallback {

    void onAction(TransactionAction action);

}
