package com.mf.mpos.lefu;

/**
 * The kind of card LefuBluetoothApi.waitForCard found, handed to ParamCallback.
 */
public enum DetectedCard {
    IC_CARD, RF_CARD, MAGNETIC_CARD
}
