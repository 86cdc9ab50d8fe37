/*
 * Adds onRecord, which delivers one CardData, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface RecordCallback extends ErrorCallback {

    void onRecord(CardData data);

}
