/*
 * Adds onToken, which delivers one string, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface TokenCallback extends ErrorCallback {

    void onToken(String token);

}
