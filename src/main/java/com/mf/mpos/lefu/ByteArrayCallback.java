/*
 * Adds onBytes, which delivers a byte array, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface ByteArrayCallback extends ErrorCallback {

    void onBytes(byte[] data);

}
