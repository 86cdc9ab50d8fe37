/*
 * Adds onSession, which delivers one BatteryLevel, to the inherited onError(code, message).
 */
package com.mf.mpos.lefu;

public interface SessionCallback extends ErrorCallback {

    void onSession(BatteryLevel session);

}
