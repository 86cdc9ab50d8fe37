/*
 * Adds an argument-free onOpen signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface OpenCallback extends ErrorCallback {

    void onOpen();

}
