package com.mf.mpos.lefu;

/**
 * onContext delivers an AccountInfo. Implementers must also supply the inherited onError.
 */
public interface ContextCallback extends ErrorCallback {

    void onContext(AccountInfo info);

}
