/*
 * Passes the duration straight to the driver's beep call. A non-zero driver code is only logged
 * and is never returned to the caller.
 */
package com.dorvovan.oaf.apiv3.device.beeper;

import com.dorvovan.common.Logger2;
import com.xinguodu.ddiinterface.Ddi;

public class BeeperImpl implements Beeper {

    @Override
    public void beep(int durationMs) {
        int ret = Ddi.ddi_sys_beep(durationMs);
        if (ret != 0) {
            Logger2.error("beep {} ms failed: {}", durationMs, ret);
        }
    }
}
