package com.dorvovan.oaf.apiv3.device.pinpad;

/** The types of key component entry on the PIN pad (PinPad.configureKey, inputPinBlock, readKeyData). */
public final class PinPadTypes {

    private PinPadTypes() {
    }

    /** The algorithm of the key entered in components. */
    public enum KeyType {
        DES,
        SM4,
        AES
    }

    /** How many components make the key. */
    public enum KeyUsage {
        COMPONENT_2,
        COMPONENT_3
    }

    /** The key length: single DES (16 digits), double (32), triple DES or AES-192 (48). */
    public enum PinLengthType {
        LEN_ENUM_DES,
        LEN_ENUM_DES_16,
        LEN_ENUM_DES_24,
        LEN_ENUM_AES_24
    }

    /** The component that an entry reads. */
    public enum PinInputMode {
        MODE_INPUT_COMPONENT_A,
        MODE_INPUT_COMPONENT_B,
        MODE_INPUT_COMPONENT_C
    }

    /** The attributes handed to the driver with setKeyAttributes. */
    public static class KeyInfo {
    }

    /** The component lengths the driver accepts for one entry. */
    public static class PinLengthSet {
    }

    /** The events of one component entry that the driver stores. */
    public interface PinEntryRequest {
        void onResult(int retCode);

        void onSendKey(byte key);
    }

    /** The events of one component entry that returns the component. */
    public interface PinBlockCallback {
        void onResult(int retCode, byte[] component);

        void onSendKey(byte key);
    }
}
