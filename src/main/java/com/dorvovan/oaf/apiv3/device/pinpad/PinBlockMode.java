/*
 * Three constants, ECB, CBC and OWF2, with no fields or methods.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * 密码键盘-密码分组模式
 *
 */
public enum PinBlockMode {
    ECB,
    CBC,
    OWF2,
}
