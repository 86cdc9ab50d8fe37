/*
 * Adds onInt, which delivers one int, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface IntCallback extends ErrorCallback {

    void onInt(int value);

}
