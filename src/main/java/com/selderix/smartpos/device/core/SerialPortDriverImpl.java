/*
 * Exposes a boolean and int serial port API on top of the static handle in Serial_Utils. open
 * translates a parity code to a character, records the settings and keeps the returned descriptor
 * in mFD. clearInputBuffer and isBufferEmpty check mFD before touching the port, while read and
 * write skip that check and rely on Serial_Utils returning -1. Because Serial_Utils holds a single
 * descriptor, every instance shares the same physical port.
 */
package com.selderix.smartpos.device.core;

import android.text.TextUtils;
import android.util.Log;

import codec.HexConverter;
import com.selderix.sdk.utils.Serial_Utils;

public class SerialPortDriverImpl {
    private static final String TAG = "SerialPortDriverImpl";
    private int port = -1;
    /**
     * Mirrors the descriptor in Serial_Utils: -1 before open and after close, otherwise the value
     * that open received.
     */
    private int mFD = -1;
    private int bps = 115200;
    private int dbits = 8;
    private char par = 'N';
    private int stop = 1;

    public static SerialPortDriverImpl mSerialPortDriverImpl = null;

    /**
     * Lazily created shared instance; the field is public, so it can also be replaced from
     * outside.
     */
    public static SerialPortDriverImpl getInstance() {
        if (mSerialPortDriverImpl == null)
            mSerialPortDriverImpl = new SerialPortDriverImpl();
        return mSerialPortDriverImpl;
    }

    public boolean open(String devpath, int baudrate, int _parity,
                        int datab) throws Exception {

        Log.d(TAG, "portPath: " + devpath);
        Log.d(TAG, "init，bps：" + baudrate + "，par：" + _parity
                + "，dbs：" + datab);

        if (TextUtils.isEmpty(devpath)) {
            return false;
        }

		// Parity codes map 0 to 'N', 1 to 'E' and 2 to 'O'; any other value keeps 'N'.
		char parity = 'N';
        if (_parity == 0) {
            parity = 'N';
        }

        if (1 == _parity) {
            parity = 'E';
        }

        if (2 == _parity) {
            parity = 'O';
        }

        bps = baudrate;
        par = parity;
        dbits = datab;

        int _databits = datab;
        // Stop bits are fixed at 1 and flow control is off, whatever the caller wants.
        int _stopbit = 1;
        int _flowcontrol = 0;

        Serial_Utils.getInstance();
        // Opening replaces any port that Serial_Utils already had open.
        mFD = Serial_Utils.openSerial(devpath, baudrate, _flowcontrol, _databits, _stopbit, parity);

        Log.d(TAG, "nativeOpen：" + mFD);
        if (mFD >= 0) {
            return true;
        }

        return false;
    }

    public boolean close() throws Exception {
        Log.d(TAG, "：close");

        int closeRet = -1;

        Serial_Utils.getInstance();
        closeRet = Serial_Utils.close();
        Log.d(TAG, "===close：" + closeRet);

        mFD = -1;

        // Returns true even when the native close reported an error; closeRet is only logged.
        return true;
    }

    public boolean clearInputBuffer() throws Exception {
        Log.d(TAG, "===clearInputBuffer()");
        if (mFD < 0) {
            return false;
        }

        int ret = -1;
        Serial_Utils.getInstance();
        ret = Serial_Utils.flush();
        Log.d(TAG, "===nativeFlush：" + ret);

        // Only a native flush result of exactly 0 counts as success.
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isBufferEmpty(boolean flag) throws Exception {
        Log.d(TAG, "：isBufferEmpty，arg0：" + flag);

        if (mFD < 0) {
            return false;
        }

        Serial_Utils.getInstance();
        int ret = Serial_Utils.isEmpty(flag ? 1 : 0);
        Log.d(TAG, "：nativeIsEmpty：" + ret);
        // Any result at or below 0 counts as empty, including the -1 that Serial_Utils returns
        // when the native call throws.
        if (ret <= 0) {
            return true;
        } else {
            return false;
        }
    }

    public int read(byte[] buff, int timeOut) throws Exception {
        if (buff == null || buff.length <= 0) {
            Log.d(TAG, "：read===buffer is null");
            return -1;
        }

        Log.d(TAG, "：read===buff in===length：" + buff.length
                + "，value：" + HexConverter.toHexString(buff)
                + "，timeOut：" + timeOut);

        Serial_Utils.getInstance();
        // Asks for up to the whole buffer; timeOut is in milliseconds, and Serial_Utils rounds it
        // up to whole seconds.
        int ret = Serial_Utils.readSerial(buff, buff.length, timeOut);
        Log.d(TAG, "：nativeRecv：" + ret);

        Log.d(TAG, "：read===buffer out===length：" + buff.length
                + "，value：" + HexConverter.toHexString(buff));

        // Every negative native result collapses to -1; any other count is passed through
        // unchanged.
        if (ret < 0)
            return -1;
        return ret;
    }

    public int write(byte[] buff, int timeOut) throws Exception {
        Log.d(TAG, "：write===data：" + HexConverter.toHexString(buff)
                + "，timeOut：" + timeOut);

        // A null or empty buffer returns -1 without touching the port.
        if (buff == null || buff.length <= 0) {
            return -1;
        }

        Log.d(TAG, "write length: " + buff.length);

        Serial_Utils.getInstance();
        int ret = Serial_Utils.writeSerial(buff, buff.length);
        Log.d(TAG, "nativeSend：" + ret);

        if (ret < 0) {
            return -1;
        }

        return ret;
    }
}
