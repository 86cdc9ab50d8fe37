/*
 * Adds onNotice, which delivers one string, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface NoticeCallback extends ErrorCallback {

    void onNotice(String message);

}
