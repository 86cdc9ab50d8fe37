/*
 * Adds an argument-free onHold signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface HoldCallback extends ErrorCallback {

    void onHold();

}
