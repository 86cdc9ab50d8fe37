/*
 * Receives streamed map data, a completion map, or an error state and message.
 */
package com.dorvovan.oaf.apiv3;

import java.util.Map;

/**
 * Result callback.
 */
public interface ResultCallback {

    void onData(Map map);

    void onComplete(Map map);

    void onError(int state, String error);
}
