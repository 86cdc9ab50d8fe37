/*
 * Stand-in for the lk.qf partner SDK's listener
 * (com.lk.qf.pay.callback.GetMPosElectricityListener), which is not available: YlMposAdapter
 * reports to it.
 */
package com.lk.qf.pay.callback;

public interface GetMPosElectricityListener {
    void onSuccess(int level);

    void onError(int code, String message);
}
