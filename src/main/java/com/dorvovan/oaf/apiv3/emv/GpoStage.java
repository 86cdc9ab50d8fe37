package com.dorvovan.oaf.apiv3.emv;

/**
 *
 * GPO 阶段枚举
 */

public enum  GpoStage {
    /**
     * Renaming or reordering these constants changes their name() and ordinal() values.
     */
    ENUM_UNKNOW,    //  没有判断
    ENUM_GPO,       //  GPO 阶段
    ENUM_TERMINAL   //  终端上进行处理
}
