package com.dorvovan.oaf.apiv3.platform;

/**
 * Beep模式定义
 */
public enum BeepMode {

    /**
     * 系统默认
     */
    BEEP_MODE_SYSTEM_DEFAULT,

    /**
     * 自定义
     */
    BEEP_MODE_CUSTOM,

    /**
     * 系统音量
     */
    BEEP_MODE_SYSTEM_VOLUME

}
