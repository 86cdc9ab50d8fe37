/*
 * Adds onSignature, which delivers one RawPayload, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface SignatureCallback extends ErrorCallback {

    void onSignature(RawPayload payload);

}
