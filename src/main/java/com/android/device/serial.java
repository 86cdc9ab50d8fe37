/*
 * Gives Java code access to a native UART library. The library is loaded once when the class
 * initializes. Each instance method passes its arguments unchanged to a matching static native
 * function and returns that function's int as is.
 */
package com.android.device;

public class serial {
    static {
        // Runs on first use of the class; if the library cannot be found, class initialization
        // fails with UnsatisfiedLinkError and no method is usable.
        System.loadLibrary("ICBC_UART");
    }
    public static final String TAG = "Sirius_serial";

    public int open(String device, int baud_sel, int data_bits, int stop, int parity, int flow_ctrl) {
        return icbc_uartopen(device, baud_sel, data_bits, stop, parity, flow_ctrl);
    }

    public int close(int fd) {
        return icbc_uartclose(fd);
    }

    public int read(int fd, byte[] buffer, int buffer_len, int timeout) {
        return icbc_uartread(fd, buffer, buffer_len, timeout);
    }

    public int write(int fd, byte[] buffer, int buffer_len) {
        return icbc_uartwrite(fd, buffer, buffer_len);
    }

    public int flush(int fd) {
        return icbc_uartflush_io(fd);
    }

    public int isEmpty(int fd, int timeout) {
        return icbc_uartisempty(fd, timeout);
    }

    public static native int icbc_uartopen(String device, int baud_sel, int data_bits, int stop, int parity, int flow_ctrl);
    public static native int icbc_uartclose(int fd);
    public static native int icbc_uartread(int fd, byte[] buffer, int buffer_len, int timeout);
    public static native int icbc_uartwrite(int fd, byte[] buffer, int buffer_len);
    public static native int icbc_uartflush_io(int fd);
    public static native int icbc_uartisempty(int fd, int timeout);

    public static native int uart_test();
}
