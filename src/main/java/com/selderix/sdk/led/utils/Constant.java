/*
 * Indicator LED numbers accepted by LEDDriverImpl, ranging from 1 to 4.
 */
package com.selderix.sdk.led.utils;

public interface Constant {

    // LED灯的颜色
    interface Light {
        int BLUE = 1;
        int YELLOW = 2;
        int PINK = 2;
        int GREEN = 3;
        int RED = 4;
    }
}
