/*
 * Adds onText, which delivers one string, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface TextCallback extends ErrorCallback {

    void onText(String text);

}
