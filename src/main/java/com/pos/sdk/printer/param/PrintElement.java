package com.pos.sdk.printer.param;

/**
 * An element of a print job that lays out text: a formatted text or a layout of such texts.
 */
public interface PrintElement {
}
