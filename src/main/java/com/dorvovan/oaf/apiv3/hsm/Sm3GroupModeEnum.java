/*
 * Step modes for SM3 hashing; each ordinal is sent to the library as a byte.
 */
package com.dorvovan.oaf.apiv3.hsm;

public enum Sm3GroupModeEnum {
    /**
     * 一组数据摘要
     */
    SM3_TOTAL,
    /**
     * 多组数据摘要--首组
     */
    SM3_FIRST,
    /**
     * 多组数据摘要--中间组
     */
    SM3_MID,
    /**
     * 多组数据摘要--最后组
     */
    SM3_LAST
    ;
}
