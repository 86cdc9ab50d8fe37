/*
 * Stand-in for the Sunmi pay hardware service (com.sunmi.pay.hardware), which is not available:
 * the members the P2 terminal code calls. VirtualSunmiDevice implements it.
 */
package com.sunmi.pay.hardware.aidl;

public class AidlConstants {

    /** The card interfaces, as bits of the mask a card search takes. */
    public enum CardType {
        MAGNETIC(1),
        IC(2),
        NFC(4),
        PSAM0(8),
        SAM1(16),
        MIFARE_DESFIRE(32);

        private final int value;

        CardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
