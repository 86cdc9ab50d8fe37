/*
 * Stand-in for the lk.qf partner SDK's listener (com.lk.qf.pay.callback.GetMPosInfoListener),
 * which is not available: YlMposAdapter reports to it.
 */
package com.lk.qf.pay.callback;

import com.lk.qf.pay.standard.MPosInfo;

public interface GetMPosInfoListener {
    void onSuccess(MPosInfo info);

    void onError(int code, String message);
}
