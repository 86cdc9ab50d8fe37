package com.sdk.common.logics.common.staterouter;

/**
 * How a logic reports the end of its work to the state router.
 */
public interface ActionResult {

    void onSuccess();

    void onFail();
}
