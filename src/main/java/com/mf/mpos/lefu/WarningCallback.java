/*
 * Adds onWarning, which delivers one string, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface WarningCallback extends ErrorCallback {

    void onWarning(String message);

}
