/*
 * Choices of block mode, ECB or CBC, for encryption and decryption.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 *
 * 加密解密对应的BlockMode
 */

public enum BlockMode {

    ECB,
    CBC
}
