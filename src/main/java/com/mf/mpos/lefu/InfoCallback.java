/*
 * Adds onInfo, which passes three strings, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface InfoCallback extends ErrorCallback {

    void onInfo(String s1, String s2, String s3);

}
