/*
 * Adds onDetail, which passes three strings, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface DetailCallback extends ErrorCallback {

    void onDetail(String s1, String s2, String s3);

}
