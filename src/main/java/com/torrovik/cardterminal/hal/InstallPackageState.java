/*
 * Install outcomes as error codes of the software-upgrade module. FAILED is 200, and the specific
 * failures follow from 201 to 205.
 */
package com.torrovik.cardterminal.hal;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;

/** The outcome of the last application install, reported to the host after a software update. */
public enum InstallPackageState implements ErrorCode {
    SUCCESS(0),
    FAILED(200),
    FAILED_INVALID_APK(201),
    FAILED_PERMISSION_FAILED(202),
    FAILED_NO_SPACE(203),
    FAILED_SIGNATURE_FAILED(204),
    FAILED_VERSION_DOWNGRADE(205);

    private final int value;

    InstallPackageState(int value) {
        this.value = value;
    }

    @Override
    public ModuleCode getModuleCode() {
        return ModuleCode.MODULE_UPGRADE_SW;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Joins module and outcome as module value × 1000 + outcome value. For a module value of 7,
     * FAILED_NO_SPACE would give "7203". This holds only while outcome values stay below 1000.
     */
    @Override
    public String code() {
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
