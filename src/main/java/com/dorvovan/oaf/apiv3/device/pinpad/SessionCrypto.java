package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.Logger2;
import com.xinguodu.ddiinterface.Ddi;

/**
 * A PIN pad session: the device stays open while it lasts, for the PIN key of one master key
 * record.
 */
final class SessionCrypto {

    private final boolean sm4;
    private int[] handle;

    SessionCrypto(boolean sm4) {
        this.sm4 = sm4;
    }

    /** 0 once open; -2 when the master key has no PIN key, -3 when the device does not open. */
    int start(int macKeyIndex, int pinKeyIndex) {
        KeyDatabaseSession db = new KeyDatabaseSession();
        KeyRecord record = db.findRecord(pinKeyIndex);
        db.close();
        if (record == null || record.getPinKeyIndex() < 0) {
            return -2;
        }
        int[] device = new int[10];
        if (Ddi.ddi_pinpad_opendevice(0, device) != 0) {
            return -3;
        }
        handle = device;
        Logger2.debug("session open, sm4 {}, pin key {}", sm4, record.getPinKeyIndex());
        return 0;
    }

    void close() {
        if (handle != null) {
            Ddi.ddi_pinpad_closedevice(0, handle);
            handle = null;
        }
    }
}
