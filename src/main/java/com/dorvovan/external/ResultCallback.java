package com.dorvovan.external;

/** The answer to an asynchronous request to an external device: the result code and the data. */
public interface ResultCallback {

    void onResult(int ret, byte[] data);
}
