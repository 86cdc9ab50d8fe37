/*
 * Fallback InitCallback that only logs an error on success and on failure, so initialisation
 * always has a callback to call.
 */
package com.sdk.common.logics.common.init;

import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.utils.logger.Logger;

public class DefaultInitCallback implements InitCallback {
    private static final String TAG = "DefaultInitCallback";

    @Override
    public void onSuccess() {
        Logger.instance().e(TAG, "onSuccess is not implemented");
    }

    @Override
    public void onError(Throwable throwable) {
        Logger.instance().e(TAG, "onError is not implemented");
    }
}
