/*
 * Stand-in for the T1 device service (com.topwise.cloudpos.aidl), which is not available: the
 * members the terminal code calls. VirtualTopwiseService implements it.
 */
package com.topwise.cloudpos.aidl.printer;

/** One line of text for the print template: its size, alignment and whether it is inverted. */
public class TextUnit {
    final String text;
    final int size;
    final Align align;
    boolean reverse;

    public TextUnit(String text, int size, Align align) {
        this.text = text;
        this.size = size;
        this.align = align;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }
}
