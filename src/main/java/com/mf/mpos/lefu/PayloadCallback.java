/*
 * Adds onPayload, which delivers a byte array, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface PayloadCallback extends ErrorCallback {

    void onPayload(byte[] bytes);

}
