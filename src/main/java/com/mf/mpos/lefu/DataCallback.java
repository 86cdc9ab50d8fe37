/*
 * Adds onData, which delivers one DataBlock, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface DataCallback extends ErrorCallback {

    void onData(DataBlock block);

}
