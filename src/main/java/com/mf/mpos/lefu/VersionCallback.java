/*
 * Adds an argument-free onVersion signal to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface VersionCallback extends ErrorCallback {

    void onVersion();

}
