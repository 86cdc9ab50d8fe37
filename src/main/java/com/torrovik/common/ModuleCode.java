package com.torrovik.common;

/** The module an ErrorCode belongs to; its value gives the thousands of the code. */
public enum ModuleCode {
    MODULE_COMMON(0),
    MODULE_RKL(1),
    MODULE_CAD(2),
    MODULE_COMMAND_DECRYPT(3),
    MODULE_COMMAND_ENCRYPT(4),
    MODULE_COMMAND_SEND_CERT(5),
    MODULE_COMMAND_CHECK_BIN_RANGE(6),
    MODULE_COMMAND_ECR_RESULT(7),
    MODULE_UPDATE_STOP_LISTS(8),
    MODULE_CHECK_STOP_LIST(9),
    MODULE_SCAN_CODE(10),
    MODULE_UPGRADE_SW(11),
    MODULE_CRYPTO_DEVICE(12),
    MODULE_CARD_READER(13),
    MODULE_PRINTER(14),
    MODULE_SERIAL(15);

    private final int value;

    ModuleCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
