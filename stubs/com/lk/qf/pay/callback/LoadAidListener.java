/*
 * Stand-in for the lk.qf partner SDK's listener (com.lk.qf.pay.callback.LoadAidListener), which is
 * not available: YlMposAdapter reports to it.
 */
package com.lk.qf.pay.callback;

public interface LoadAidListener {
}
