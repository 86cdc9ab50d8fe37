/*
 * Message types whose Gson names and lookup strings are identical; fromValue maps a string back to
 * its constant.
 */
package com.sdk.common.cashbox.privat;

import com.google.gson.annotations.SerializedName;

public enum MessageType {
    @SerializedName("getMerchantList")
    GET_MERCHANT_LIST ("getMerchantList"),
    @SerializedName("getMaskList")
    GET_MASK_LIST ("getMaskList");

    private final String value;

    MessageType(String value){this.value = value;}

    /**
     * Scans the constants in turn and returns null for an unknown string, or for null, since
     * equals with a null argument is false.
     */
    public static MessageType fromValue(String v) {
        for (MessageType c: MessageType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        return null;
    }

    public String getValue() {
        return value;
    }
}
