/*
 * Collects receipt text across append calls and holds the print-on-terminal flag, which starts as
 * true. The builder is created on the first append, getText returns "" before that, and clear
 * swaps in an empty builder only once one exists. For example, append("A") then append("B") gives
 * "AB", and after clear it gives "".
 */
package com.sdk.common.logics.common.globalmanager;

public class ReceiptBuffer {
    private final String TAG = ReceiptBuffer.class.getCanonicalName();
    private static ReceiptBuffer instance = null;
    public static ReceiptBuffer getInstance() {
        if (instance == null) {
            instance = new ReceiptBuffer();
        }
        return instance;
    }

    private boolean printChequeOnTerminal = true;

    public boolean isPrintChequeOnTerminal() {
        return printChequeOnTerminal;
    }

    public void setPrintChequeOnTerminal(boolean flag) {
        printChequeOnTerminal = flag;
    }

    private StringBuilder buffer;
    public void append(String data) {
        if (buffer == null) {
            buffer = new StringBuilder();
        }
        buffer.append(data);
    }
    public String getText() {
        return buffer != null ? buffer.toString() : "";
    }
    public void clear() {
        if (buffer != null) {
            buffer = new StringBuilder();
        }
    }
}
