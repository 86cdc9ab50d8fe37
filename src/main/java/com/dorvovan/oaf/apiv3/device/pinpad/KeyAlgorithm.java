/*
 * Two constants, DES and AES, naming a cipher family for key data.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * 加密解密对应的key数据格式
 *
 */

public enum KeyAlgorithm
{
    DES,
    AES
}
