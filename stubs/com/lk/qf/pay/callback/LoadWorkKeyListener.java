/*
 * Stand-in for the lk.qf partner SDK's listener (com.lk.qf.pay.callback.LoadWorkKeyListener),
 * which is not available: YlMposAdapter reports to it.
 */
package com.lk.qf.pay.callback;

public interface LoadWorkKeyListener {
}
