package com.mf.mpos.lefu;

/**
 * The reader's battery state that LefuBluetoothApi.getBatteryStatus hands to SessionCallback.
 */
public enum BatteryLevel {
    BAD_BATTERY, NEED_CHARGE, NORMAL_BATTERY, HIGH_BATTERY, FULL_BATTERY
}
