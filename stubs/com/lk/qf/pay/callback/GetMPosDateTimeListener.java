/*
 * Stand-in for the lk.qf partner SDK's listener (com.lk.qf.pay.callback.GetMPosDateTimeListener),
 * which is not available: YlMposAdapter reports to it.
 */
package com.lk.qf.pay.callback;

public interface GetMPosDateTimeListener {
    void onSuccess(String dateTime);

    void onError(int code, String message);
}
