package com.pos.sdk.printer.param;

/**
 * 对齐方式
 */
public enum Alignment {
    /**
     * Ordinals are sent in parcels by every param class, so reordering these constants changes
     * what the other side decodes.
     */
    LEFT,//向左
    CENTER,//向中
    RIGHT//向右
}
