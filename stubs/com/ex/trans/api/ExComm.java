/*
 * Stand-in for the P30 pinpad's host library (com.ex.trans.api), which is not available: the
 * link to the pinpad, whose byte transport the app hands in.
 */
package com.ex.trans.api;

public class ExComm {

    /** The app's transport to the pinpad: b sends, a(byte[], int) receives, a(4 ints) sets the line. */
    public interface IRs232Oper {
        int b(byte[] data, int count);

        int a(byte[] buffer, int count);

        int a(int baudRate, int dataBits, int parity, int stopBits);
    }

    private static volatile IRs232Oper oper;

    public static void setRs232Oper(IRs232Oper rs232Oper) {
        oper = rs232Oper;
    }

    static IRs232Oper getRs232Oper() {
        return oper;
    }
}
