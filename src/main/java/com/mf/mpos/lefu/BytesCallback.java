/*
 * Adds onByteArray, which delivers a byte array, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface BytesCallback extends ErrorCallback {

    void onByteArray(byte[] array);

}
