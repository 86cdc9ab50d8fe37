/*
 * Adds an argument-free onLoad signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface LoadCallback extends ErrorCallback {

    void onLoad();

}
