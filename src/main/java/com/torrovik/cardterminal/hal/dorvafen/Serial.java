package com.torrovik.cardterminal.hal.dorvafen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.Arrays;

import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.torrovik.utils.logger.Logger;
import com.dorvafen.yapi.device.serialport.d_2;
import com.sdk.common.logics.common.staterouter.StateRouter;

/**
 * USB serial port reached through the device service. Reads poll for incoming data, and polling
 * slows down after a long idle period to save power.
 */
public class Serial extends BaseSerial {

    private static final String TAG = Serial.class.getPackage().getName() + "." + Serial.class.getSimpleName();
    /**
     * Base device name; an index from 0 to 19 is appended, e.g. "/dev/ttyUSB3".
     */
    private static String uartName = "/dev/ttyUSB";
    private static final int MAX_LEN_READ = 4096;
    public static final int POWER_SAVE_MODE_DELAY = 2000; //2 sec
    private static final long POWER_SAVE_TIMEOUT = 3600000; // 1 hour
    private static final long POWER_SAVE_CHECK_INTERVAL = 300000; //  5 mins
    /**
     * Both times start at construction, so power save can begin one hour after creation if nothing
     * has been read.
     */
    private long lastReadTime = System.currentTimeMillis();
    private boolean isPowerSaveMode = false;
    private long lastPowerSaveCheckTime = System.currentTimeMillis();
    private d_2 serialPort = null;

    private int currBaudRateValue;
    private int currDataBitsValue;
    private int currStopBitsValue;
    private int currParityValue;

    private USBReceiver mUsbReceiver;

    /**
     * Registers the USB attach and detach receiver as soon as the object is created.
     */
    public Serial() {
        super();
        registerReceiver();
    }

    // Tries the USB serial devices one by one until one opens with the given settings
    private void openAndInitSerial(int baudRate, int dataBits, int parity, int stopBits) throws RemoteException, SerialOpenException {
        // Tries "/dev/ttyUSB0" through "/dev/ttyUSB19" and stops at the first one that returns 0.
        // A port that fails is closed before the next is tried. If none opens,
        // SerialOpenException is thrown and the stored settings keep their previous values.
        for(int i = 0; i < 20; i++) {
            serialPort = DeviceHelper.getUsbSerialPort(uartName + i, StateRouter.getInstance().getGlobalManager().c().getContext());
            serialPort.P0();

            int openResult = serialPort.d(baudRate, dataBits, stopBits, parity);
            if(openResult == 0) {
                Logger.instance().v(TAG, "Open USB Serial Port № " + i + " Success");

                // The settings are remembered so the attach receiver can reopen the port with
                // them.
                currBaudRateValue = baudRate;
                currDataBitsValue = dataBits;
                currStopBitsValue = stopBits;
                currParityValue = parity;

                return;
            } else {
                Logger.instance().e(TAG, "Open USB Serial Port № " + i + " Fail: " + openResult);
                serialPort.close();
            }
        }
        throw new SerialOpenException();
    }

    /**
     * A negative timeout never expires. Otherwise 20 ms of grace is added, matching one polling
     * sleep: a timeout of 1000 expires once more than 1020 ms have passed.
     */
    private boolean isTimeout(long startTime, int timeout) {
        if (timeout < 0) {
            return false;
        } else {
            return System.currentTimeMillis() - startTime > timeout + 20;
        }
    }

    /**
     * Checks at most once per POWER_SAVE_CHECK_INTERVAL, and only while not in power save. It
     * enters power save when the last successful read started more than POWER_SAVE_TIMEOUT ago.
     * Leaving power save happens only in read().
     */
    private void checkAndUpdatePowerSaveMode(long currentTime) {
        if(!isPowerSaveMode && currentTime - lastPowerSaveCheckTime >= POWER_SAVE_CHECK_INTERVAL) {
            Logger.instance().v(TAG, "update lastPowerSaveCheckTime");

            lastPowerSaveCheckTime = currentTime;

            if (currentTime - lastReadTime > POWER_SAVE_TIMEOUT && !isPowerSaveMode) {
                isPowerSaveMode = true;
                Logger.instance().v(TAG, "Entering power save mode");
            }
        }
    }

    /**
     * Closes the serial port
     *
     * @throws SerialHardwareException
     */
    @Override
    public void close() throws SerialHardwareException {
        // Remote errors are logged and swallowed, and serialPort stays set after closing.
        if (serialPort != null) {
            try {
                serialPort.close();
            } catch (RemoteException e) {
                Logger.instance().e(TAG, android.util.Log.getStackTraceString(e));
            }
        } else {
            throw new SerialHardwareException();
        }
    }

    /**
     * Writes data to Serial port.
     *
     * @param data Byte array to be written.
     * @throws SerialNotOpenedException
     * @throws SerialInvalidParamsException
     * @throws SerialDataWriteException
     * @throws SerialHardwareException
     * @throws SerialOpenException
     */
    @Override
    public void write(byte[] data) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataWriteException, SerialHardwareException, SerialOpenException {
        if (serialPort != null) {
            if (data != null) {
                try {
                    int res;

                    // A nonzero result is logged and reported as a write error.
                    res = serialPort.b(data, data.length, 0L);
                    if (res == 0) {
                        Logger.instance().v(TAG, "Send Success");
                    } else {
                        Logger.instance().v(TAG, "Send Fail");
                        throw new SerialDataWriteException();
                    }
                } catch (RemoteException e) {
                    Logger.instance().e(TAG, android.util.Log.getStackTraceString(e));
                    // Remote errors whose message contains "Unopened" become
                    // SerialNotOpenedException; all others become SerialDataWriteException.
                    if (e.getMessage() != null && e.getMessage().contains("Unopened")) {
                        throw new SerialNotOpenedException();
                    } else {
                        throw new SerialDataWriteException();
                    }
                }
            } else {
                throw new SerialInvalidParamsException();
            }
        } else {
            throw new SerialHardwareException();
        }
    }

    /**
     * Reads data from Serial port.
     *
     * @param timeout Serial timeout in milliseconds (0, 1, ...).
     * @param length Max length of read data, capped at MAX_LEN_READ.
     * @param terminator Not used by this implementation.
     * @return Read data as a byte array.
     * @throws SerialInvalidParamsException
     * @throws SerialDataReadException
     * @throws SerialTimeoutException
     * @throws SerialHardwareException
     * @throws SerialOpenException
     */
    @Override
    public byte[] read(int timeout, int length, BaseSerial.Terminator terminator) throws SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException {
        byte[] result = null;
        boolean responseRetrieved;

        if (serialPort != null) {
            if (timeout >= 0) {
                long startTime = System.currentTimeMillis();
                // For example, a length of 10000 reads at most 4096 bytes.
                int lengthForRead = Math.min(length, MAX_LEN_READ);

                checkAndUpdatePowerSaveMode(startTime);

                // The loop runs at least once, so a timeout of 0 still makes one read attempt.
                // Each pass sleeps first, 20 ms normally and 2000 ms in power save, so short
                // timeouts overshoot while in power save.
                do {
                    if(isPowerSaveMode) {
                        SystemClock.sleep(POWER_SAVE_MODE_DELAY);
                    } else {
                        SystemClock.sleep(20);
                    }

                    // A fresh buffer is made on each pass. The result keeps only the first
                    // lengthReadBytes bytes of the buffer.
                    byte[] buff = new byte[lengthForRead];

                    int lengthReadBytes = 0;
                    // A remote error counts as no data, so polling continues until the timeout.
                    try {
                        lengthReadBytes = serialPort.c(buff, lengthForRead, 1000L);
                    } catch (RemoteException e) {
                        Logger.instance().e(TAG, android.util.Log.getStackTraceString(e));
                    }

                    if (lengthReadBytes > 0) {
                        // Records the start of this read call, not the moment the data arrived.
                        lastReadTime = startTime;
                        if (isPowerSaveMode) {
                            isPowerSaveMode = false;
                            Logger.instance().v(TAG, "Exiting power save mode");
                        }

                        result = Arrays.copyOf(buff, lengthReadBytes);
                    }

                    responseRetrieved = result != null;
                } while (!responseRetrieved && !isTimeout(startTime, timeout));
                if (result == null) {
                    throw new SerialTimeoutException();
                }
            } else {
                throw new SerialInvalidParamsException();
            }
        } else {
            throw new SerialHardwareException();
        }
        return result;
    }

    /**
     * Reads data from Serial port.
     *
     * @param timeout Serial timeout in milliseconds (0, 1, ...).
     * @param length Max length of read data, capped at MAX_LEN_READ.
     * @return Read data as a byte array.
     * @throws SerialInvalidParamsException
     * @throws SerialDataReadException
     * @throws SerialTimeoutException
     * @throws SerialHardwareException
     * @throws SerialOpenException
     */
    @Override
    public byte[] read(int timeout, int length) throws SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException {
        return read(timeout, length, null);
    }

    /**
     * Reads data from Serial port.
     *
     * @param timeout Serial timeout in milliseconds (0, 1, ...).
     * @return Read data as a byte array.
     * @throws SerialInvalidParamsException
     * @throws SerialDataReadException
     * @throws SerialTimeoutException
     * @throws SerialHardwareException
     * @throws SerialOpenException
     */
    @Override
    public byte[] read(int timeout) throws SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException, SerialOpenException {
        return read(timeout, MAX_LEN_READ, null);
    }

    /**
     * Inits the first USB serial port.
     *
     * @param port Not used by this implementation.
     */
    @Override
    public void initPort(BaseSerial.Port port) {
        // Always uses index 0. Errors are only logged, and serialPort keeps whatever value it had.
        try {
            serialPort = DeviceHelper.getUsbSerialPort(uartName + 0, StateRouter.getInstance().getGlobalManager().c().getContext());
            serialPort.P0();
        } catch (android.os.RemoteException e) {
            Logger.instance().e(TAG, "Error while initing serialPort");
            Logger.instance().e(TAG, android.util.Log.getStackTraceString(e));
        }
    }

    /**
     * Opens Serial port by params.
     *
     * @param baudRate Serial BaudRate;
     * @param dataBits Serial DataBits;
     * @param parity Serial Parity;
     * @param stopBits Serial StopBits;
     * @throws SerialOpenException
     * @throws SerialHardwareException
     */
    @Override
    public void initOpen(BaudRate baudRate, BaseSerial.DataBits dataBits, Parity parity, StopBits stopBits) throws SerialOpenException, SerialHardwareException {
        // initPort must have set serialPort first; otherwise this throws SerialHardwareException.
        if(serialPort != null) {
            try {
                openAndInitSerial(baudRate.getValue(), dataBits.getValue(), parity.getValue(), stopBits.getValue());
            } catch (RemoteException e) {
                Logger.instance().e(TAG, android.util.Log.getStackTraceString(e));
                throw new SerialOpenException();
            }
        } else {
            throw new SerialHardwareException();
        }
    }

    /**
     * Any failure is printed and ignored, and USB attach and detach events then go unhandled.
     */
    public void registerReceiver() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            mUsbReceiver = new USBReceiver();
            com.sdk.common.logics.common.staterouter.StateRouter.getInstance().getGlobalManager().c().getContext().registerReceiver(mUsbReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected class USBReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_ATTACHED: {
                    Logger.instance().v(TAG, "ACTION_USB_DEVICE_ATTACHED");
                    try {
                        close();
                    } catch (SerialHardwareException e) {
                    }
                    try {
                        // Reopens with the last settings that opened successfully; before the
                        // first successful open, all of them are 0. Failures are ignored.
                        openAndInitSerial(currBaudRateValue, currDataBitsValue, currParityValue, currStopBitsValue);
                    } catch (RemoteException e) {
                    } catch (SerialOpenException e) {
                    }
                    break;
                }
                case UsbManager.ACTION_USB_DEVICE_DETACHED: {
                    Logger.instance().v(TAG, "ACTION_USB_DEVICE_DETACHED");
                    try {
                        // Close errors are ignored, including the case where no port was ever set.
                        close();
                    } catch (SerialHardwareException e) {
                    }
                    break;
                }
            }
        }
    }
}
