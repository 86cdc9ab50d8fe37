/*
 * Stand-in for the lk.qf partner SDK's listener (com.lk.qf.pay.callback.LoadMainKeyListener),
 * which is not available: YlMposAdapter reports to it.
 */
package com.lk.qf.pay.callback;

public interface LoadMainKeyListener {
}
