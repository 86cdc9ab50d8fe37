/*
 * Adds onRawData, which delivers a byte array, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface RawDataCallback extends ErrorCallback {

    void onRawData(byte[] data);

}
