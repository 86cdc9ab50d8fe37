/*
 * Adds onTripleString, which passes three strings, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface TripleStringCallback extends ErrorCallback {

    void onTripleString(String s1, String s2, String s3);

}
