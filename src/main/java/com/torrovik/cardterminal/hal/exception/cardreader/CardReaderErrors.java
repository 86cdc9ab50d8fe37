/*
 * Lists the card reader module's failure numbers. Each constant keeps its own value, and code()
 * turns it, together with MODULE_CARD_READER's value, into one string code that a
 * CardReaderException carries.
 */
package com.torrovik.cardterminal.hal.exception.cardreader;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;

public enum CardReaderErrors implements ErrorCode {
    APDU_ERROR(1),
    APDU_EMPTY_RESPONSE(2),
    ICC_CANNOT_RESET(3),
    ICC_NOT_OPENED(4),
    ICC_CANNOT_CLOSE(5),
    CTLS_NOT_OPENED(6),
    CTLS_CANNOT_OPEN(7),
    CTLS_CANNOT_CLOSE(8),
    CTLS_NOT_EXIST(9),
    MAG_CANNOT_OPEN(10),
    MAG_CANNOT_CLOSE(11),
    EMULATOR_CLTS_DISABLE(12),
    EMULATOR_ISO_DEP_CANNOT_CLOSE(13),
    EMULATOR_ISO_DEP_CANNOT_CONNECT(14),
    EMULATOR_ISO_DEP_NOT_CONNECT(15);

    private final int value;

    CardReaderErrors(int value) {
        this.value = value;
    }

    @Override
    public ModuleCode getModuleCode() {
        return ModuleCode.MODULE_CARD_READER;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String code() {
        // The code is the module value times 1000 plus the entry's value. With a module value of
        // 3, CTLS_NOT_EXIST (9) would give "3009"; entry values stay below 1000, so the codes of
        // different modules don't overlap.
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
