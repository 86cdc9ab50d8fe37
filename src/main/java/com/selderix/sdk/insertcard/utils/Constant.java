package com.selderix.sdk.insertcard.utils;

public interface Constant {

    // 工作模式
    interface Mode {
        // 普通模式
        byte MODE_USER = 0;
        // 一号PSAM座
        byte MODE_PSAM1 = 1;
        // 二号PSAM座
        byte MODE_PSAM2 = 2;
    }



    // 电压类型
    interface Voltage {
        // 3V
        int VOL_3 = 1;
        // 5V
        int VOL_5 = 2;
        // 1.8V
        int VOL_18 = 3;
        // 默认电压值
        int VOL_DEFAULT = 2;
    }
}
