package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Stand-in for the N5 PIN pad's key-component and TR-31 driver calls (native, not available
 * here). The simulated device has no component entry or TR-31 support: every call fails.
 */
final class PinPadNative {

    private PinPadNative() {
    }

    static int configureKey(boolean enableInnerKey, int keyId, PinPadTypes.KeyType keyType, int keyUsage) {
        return -1;
    }

    static int setKeyAttribute(PinPadTypes.KeyInfo keyInfo) {
        return -1;
    }

    static int storeInputKey(PinPadTypes.PinLengthSet lengths) {
        return -1;
    }

    /** The driver's status: -1, no component entry runs. */
    static int reset() {
        return -1;
    }

    static byte[] readComponent(int component) {
        return null;
    }

    /** The length of the key check value written to out, or -1. */
    static int injectTr31(int masterKeyIndex, byte[] tr31Block, byte[] out) {
        return -1;
    }
}
