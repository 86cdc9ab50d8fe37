/*
 * Enumerates entity types, each paired with an integer that getValue returns.
 */
package com.sdk.common.messages.aria.entities;

/**
 * Transaction type with its numeric code.
 **/
public enum AriaEntityType {

    SALE(1),
    VOID(4),
    EMERGENCY_VOID(5),
    REFUND(29),
    BALANCE (13),
    AUTHORISATION(15),
    AUTH_CONFIRM(16),
    AUTH_CANCEL(17),
    RECONCILIATION(59),
    PAYMENT(61),
    /**
     * DATA_LIST and READ_CARD_DISCOUNT share -1, so their codes alone cannot tell these two apart.
     */
    DATA_LIST(-1),
    READ_CARD_BANK(201),
    READ_CARD_DISCOUNT(-1),
    LOG(101),
    REPORT(102),
    CARD_DATA(30),
    STATUS(31);

    private final int value;

    AriaEntityType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
