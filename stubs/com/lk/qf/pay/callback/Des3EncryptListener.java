/*
 * Stand-in for the lk.qf partner SDK's listener (com.lk.qf.pay.callback.Des3EncryptListener),
 * which is not available: YlMposAdapter reports to it.
 */
package com.lk.qf.pay.callback;

public interface Des3EncryptListener {
}
