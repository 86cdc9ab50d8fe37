/*
 * Holds thirteen Rect zones describing a custom pinpad layout, each with a plain getter and setter
 * and no checks between them. Every field starts null and stays null until its setter is called,
 * so callers must handle null from any getter.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import android.graphics.Rect;

/**
 * 自定义密码键盘布局
 */
public class PinpadLayout {
    /**
     * 键盘屏幕边缘与被隐藏字符显示[提示]区域距离
     */
    private Rect zone1;
    private Rect zone2;
    private Rect zone3;
    private Rect zone4;
    private Rect zone5;
    private Rect zone6;
    private Rect zone7;
    private Rect zone8;
    private Rect zone9;
    private Rect zone10;
    /**
     * 键盘屏幕边缘底部和键盘底部之间的距离
     */
    private Rect zone11;
    private Rect zone13;
    private Rect zone12;

    /**
     * Returns the stored Rect itself, so changes a caller makes to it alter this layout; the other
     * getters behave the same.
     */
    public Rect getZone1() {
        return zone1;
    }

    /**
     * Keeps the caller's reference without copying, and accepts null; every setter here works this
     * way.
     */
    public void setZone1(Rect zone1) {
        this.zone1 = zone1;
    }

    public Rect getZone2() {
        return zone2;
    }

    public void setZone2(Rect zone2) {
        this.zone2 = zone2;
    }

    public Rect getZone3() {
        return zone3;
    }

    public void setZone3(Rect zone3) {
        this.zone3 = zone3;
    }

    public Rect getZone4() {
        return zone4;
    }

    public void setZone4(Rect zone4) {
        this.zone4 = zone4;
    }

    public Rect getZone5() {
        return zone5;
    }

    public void setZone5(Rect zone5) {
        this.zone5 = zone5;
    }

    public Rect getZone6() {
        return zone6;
    }

    public void setZone6(Rect zone6) {
        this.zone6 = zone6;
    }

    public Rect getZone7() {
        return zone7;
    }

    public void setZone7(Rect zone7) {
        this.zone7 = zone7;
    }

    public Rect getZone8() {
        return zone8;
    }

    public void setZone8(Rect zone8) {
        this.zone8 = zone8;
    }

    public Rect getZone9() {
        return zone9;
    }

    public void setZone9(Rect zone9) {
        this.zone9 = zone9;
    }

    public Rect getZone10() {
        return zone10;
    }

    public void setZone10(Rect zone10) {
        this.zone10 = zone10;
    }

    public Rect getZone11() {
        return zone11;
    }

    public void setZone11(Rect zone11) {
        this.zone11 = zone11;
    }

    public Rect getZone13() {
        return zone13;
    }

    public void setZone13(Rect zone13) {
        this.zone13 = zone13;
    }

    public Rect getZone12() {
        return zone12;
    }

    public void setZone12(Rect zone12) {
        this.zone12 = zone12;
    }
}
