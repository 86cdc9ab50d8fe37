/*
 * Finds a USB serial device by vendor and product ID, opens it, sets its line parameters and runs
 * a background reader on a single-thread executor. Incoming bytes go to the listener given to
 * open, or, when that listener is null, into a 4096-byte buffer that read drains. open first
 * closes any earlier port, then tries the default driver prober and falls back to a CDC-ACM probe
 * table for the requested IDs. It picks a port and opens the connection, and it starts the reader
 * only after setup succeeds. Buffer appends and the synchronized methods all lock on the instance,
 * so reads never see a half-written append.
 */
package com.dorvovan.oaf.apiv3.device.usbserial;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import codec.HexConverter;
import com.dorvovan.common.Logger2;
import com.xgd.android.usbserial.driver.CdcAcmSerialDriver;
import com.xgd.android.usbserial.driver.ProbeTable;
import com.xgd.android.usbserial.driver.UsbSerialDriver;
import com.xgd.android.usbserial.driver.UsbSerialPort;
import com.xgd.android.usbserial.driver.UsbSerialProber;
import util.HexUtil;
import util.IoManager;
import util.IoManager.IoListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbSerialPortImpl implements UsbSerialPort2 {

    private static final String TAG = "usbcdc";

    private Context context;
    private UsbManager usbManager;

    /**
     * Null while no port is open. open and openByIds set it, and close and failed setups reset it
     * to null.
     */
    private UsbSerialPort currentPort = null;

    private IoManager ioManager;
    /**
     * Runs submitted readers one at a time, so a reader submitted by restartIoManager starts only
     * after the previous reader's run returns.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private UsbDataListener listener;

    /**
     * Fixed capacity of 4096 bytes. Bytes arriving while it is full are dropped, and clearBuffer
     * swaps in a new empty array.
     */
    private volatile byte[] readBuffer = new byte[4096];
    /**
     * Count of valid bytes at the start of readBuffer, kept between 0 and the buffer length.
     */
    private volatile int readLength = 0;

    public UsbSerialPortImpl(Context context) {
        this.context = context;
    }

    /**
     * The old reader is stopped before a new one is created, so only one reader is left referenced
     * by ioManager.
     */
    private void restartIoManager() {
        stopIoManager();
        startIoManager();
    }

    /**
     * Does nothing when no port is open, so a reader is never started without a port.
     */
    private void startIoManager() {
        if (currentPort != null) {
            Log.i(TAG, "Starting io manager ..");
            ioManager = new IoManager(currentPort, ioListener);
            executor.submit(ioManager);
        }
    }

    /**
     * Resets the field to null, so a second call does nothing.
     */
    private void stopIoManager() {
        if (ioManager != null) {
            Log.i(TAG, "Stopping io manager ..");
            ioManager.stop();
            ioManager = null;
        }
    }

    /**
     * Called on the reader's executor thread, not on the caller's thread.
     */
    private final IoListener ioListener = new IoListener() {

        @Override
        public void onNewData(byte[] data) {
            Log.d(TAG, "new data = " + HexConverter.toHex(data));
            // Without a listener the data is buffered for read()
            if (listener != null) {
                listener.onData(data);
            }else synchronized (UsbSerialPortImpl.this) {
                byte[] buffer = readBuffer;
                int offset = readLength;
                // Only what fits is copied. With readLength 4000 and 200 new bytes, count is
                // min(200, 96) = 96, readLength becomes 4096 and 104 bytes are logged as dropped.
                // A full buffer gives count 0 and drops the whole chunk.
                int count = Math.min(data.length, buffer.length - offset);
                if (count > 0) {
                    System.arraycopy(data, 0, buffer, offset, count);
                    readLength = offset + count;
                }
                if (count < data.length) {
                    Log.w(TAG, "read buffer full, " + (data.length - Math.max(count, 0)) + " bytes dropped");
                }
            }
        }

        @Override
        public void onRunError(Exception e) {
            // Only logs. currentPort stays set and no new reader is started here.
            Log.d(TAG, "Runner stopped.");
        }
    };

    @Override
    public int open(UsbSerialConfig config, UsbDataListener listener) {
        if (config == null )
            return  -2;

        // A port left open by an earlier open() is closed first.
        close();

        // The new listener is stored before probing, so it stays in place even when open fails.
        this.listener = listener;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        int vid = config.getVendorId();
        int pid= config.getProductId();
        Log.e(TAG, "open input :vid = " + config.getVendorId() + "  pid = " + config.getProductId());

        List<UsbSerialDriver> usbSerialDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);
        Logger2.debug("usbSerialDrivers.size:{}", usbSerialDrivers.size());

        boolean addUsbCdc = true;
        if (!usbSerialDrivers.isEmpty()) {
            Logger2.debug("遍历找到的USB设备，对比是否有需要的VID和PID");
            // Stops at the first driver whose device matches both IDs. Non-matching drivers hit
            // continue and skip the break.
            for (UsbSerialDriver serialDriver : usbSerialDrivers) {
                if (serialDriver.getDevice().getVendorId() == config.getVendorId()
                        && serialDriver.getDevice().getProductId() == config.getProductId()) {
                    addUsbCdc = false;
                    Logger2.debug("找到匹配USB设备, 不需要增加USB设备");
                } else {
                    continue;
                }
                break;
            }
        } else {
            Logger2.debug("未找到任何USB设备，需要增加USB设备");
        }

        // The fallback replaces the whole driver list, so drivers the default prober found for
        // other devices are discarded. IDs of 0 and 0 skip the fallback and keep the default list.
        if (addUsbCdc && (vid != 0 || pid != 0)) {
            Logger2.debug("没有匹配的USB设备，添加USB设备");
            ProbeTable probeTable = new ProbeTable();
            probeTable.addProduct(vid, pid, CdcAcmSerialDriver.class);
            usbSerialDrivers = new UsbSerialProber(probeTable).findAllDrivers(usbManager);
            Logger2.info("add usb cdc device ");
        }
        Logger2.debug("再次 usbSerialDrivers.size:{}", usbSerialDrivers.size());
        if (usbSerialDrivers.isEmpty()) {
            Log.e(TAG, "find device failed" );
            return -1;
        }

        // Flattens the ports of every driver into one list, in driver order.
        List<UsbSerialPort> devices = new ArrayList<UsbSerialPort>();
        for (final UsbSerialDriver driver : usbSerialDrivers) {
            Logger2.debug("driver vid:{} pid:{}", driver.getDevice().getVendorId(), driver.getDevice().getProductId());
            final List<UsbSerialPort> ports = driver.getPorts();

            Log.d(TAG, String.format("**** %s: %s port%s",
                    driver, ports.size(), ports.size() == 1 ? "" : "s"));
            devices.addAll(ports);
        }

        for (UsbSerialPort device : devices) {
            UsbDevice d = device.getDriver().getDevice();
            Log.e(TAG, "usb debice:vid = " + d.getVendorId()  + "  pid = " + d.getProductId());
            // vid and pid of 0 take the first port found
            if (vid == 0 && pid== 0) {
                // The hex strings are only logged. The cast keeps the low 16 bits of each ID.
                String vidHex = HexUtil.toHexString((short) d.getVendorId());
                String pidHex = HexUtil.toHexString((short) d.getProductId());
                Log.e(TAG, "vid = " + vidHex + "  pid = " + pidHex);
                currentPort = device;
                break;
            } else if (d.getVendorId() == vid && d.getProductId() == pid) {
                currentPort = device;
                break;
            }
        }

        if (currentPort != null) {
            Log.e(TAG, "mUsbPort :" + currentPort.getDriver().getDevice());
            // openDevice returns null when the device cannot be opened, for example without USB
            // permission.
            UsbDeviceConnection connection = usbManager.openDevice(currentPort.getDriver().getDevice());
            if (connection == null) {
                currentPort = null;
                Log.e(TAG, "connect device failed" );
                return -1;
            }

            try {
                // The port must be open before setParameters. The arguments go in the order baud,
                // data bits, stop bits, parity.
                currentPort.open(connection);
                currentPort.setParameters(config.getBaudRate(), config.getDataBits(), config.getStopBits(), config.getParity());

            } catch (IOException e2) {
                // Deal with error.
                Log.e(TAG, "Error setting up device: " + e2.getMessage(), e2);
                // On failure the port is closed and cleared, so later writes return -1 and no
                // reader is started.
                try {
                    currentPort.close();
                } catch (IOException e) {
                    // Ignore.
                }
                currentPort = null;
                Log.e(TAG, "Opening device failed");
                return -1;
            }

            restartIoManager();
            return 0;
        } else {
            Log.e(TAG, "no device: " );
            return -1;
        }
    }

    @Override
    public int close() {
        stopIoManager();
        Log.d(TAG, "usb close");
        if (currentPort != null) {
            try {
                currentPort.close();
            } catch (IOException e) {
                // Ignore.
            }
            currentPort = null;
        }
        return 0;
    }

    @Override
    public int write(byte[] data, int timeout) {
        // Returns -1 with no open port or null data, and -1 when the port's write throws. The
        // timeout is passed through unchanged.
        if (currentPort!= null && data != null ) {
            try {
                // Write some data!
                currentPort.write(data, timeout);
            } catch (IOException e) {
                Log.e(TAG, "send error " + e.getMessage(), e);
                return -1;
            }
        } else {
            return -1;
        }
        return 0;
    }


    @Override
    public synchronized int read(byte[] buffer, int length) {
        if (readLength != 0){
            int len = Math.min(readLength, length);
            System.arraycopy(readBuffer, 0, buffer, 0, len);
            System.arraycopy(readBuffer, len, readBuffer, 0, readLength - len);
            readLength -= len;
            return len;
        }else {
            return -1;
        }
    }

    @Override
    public synchronized void clearBuffer() {
        readLength = 0;
        readBuffer = new byte[4096];
    }

    /**
     * Opens a port from explicit parameters. Unlike open, it does not close an earlier port first,
     * leaves the listener unchanged and sets currentPort only when a port matches. The CDC-ACM
     * fallback is tried only when the default prober finds no drivers at all, including for IDs of
     * 0 and 0.
     */
    public int openByIds(int vid, int pid, int baudRate, int dataBits, int stopBits, int parity) {

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Log.e(TAG, "open input :vid = " + vid + "  pid = " + pid);

        List<UsbSerialDriver> usbSerialDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager);

        if(usbSerialDrivers.isEmpty()) {
            ProbeTable probeTable = new ProbeTable();
            probeTable.addProduct(vid, pid, CdcAcmSerialDriver.class);
            usbSerialDrivers = new UsbSerialProber(probeTable).findAllDrivers(usbManager);
            Log.e(TAG, "add usb cdc device" );
        }
        if (usbSerialDrivers.isEmpty()) {
            Log.e(TAG, "find device failed" );
            return -1;
        }

        List<UsbSerialPort> devices = new ArrayList<UsbSerialPort>();
        for (final UsbSerialDriver driver : usbSerialDrivers) {
            final List<UsbSerialPort> ports = driver.getPorts();
            Log.d(TAG, String.format("**** %s: %s port%s",
                    driver, ports.size(), ports.size() == 1 ? "" : "s"));
            devices.addAll(ports);
        }


        // Same selection rule as open: IDs of 0 and 0 take the first port, otherwise the first
        // port matching both IDs.
        for (UsbSerialPort device : devices) {
            UsbDevice d = device.getDriver().getDevice();
            Log.e(TAG, "usb debice:vid = " + d.getVendorId()  + "  pid = " + d.getProductId());
            if (vid == 0 && pid== 0) {
                String vidHex = HexUtil.toHexString((short) d.getVendorId());
                String pidHex = HexUtil.toHexString((short) d.getProductId());
                Log.e(TAG, "vid = " + vidHex + "  pid = " + pidHex);
                currentPort = device;
                break;
            } else if (d.getVendorId() == vid && d.getProductId() == pid) {
                currentPort = device;
                break;
            }
        }

        if (currentPort != null) {
            Log.e(TAG, "mUsbPort :" + currentPort.getDriver().getDevice());
            UsbDeviceConnection connection = usbManager.openDevice(currentPort.getDriver().getDevice());
            if (connection == null) {
                currentPort = null;
                Log.e(TAG, "connect device failed" );
                return -1;
            }


            try {
                currentPort.open(connection);
                    currentPort.setParameters(baudRate, dataBits, stopBits, parity);

            } catch (IOException e2) {
                // Deal with error.
                Log.e(TAG, "Error setting up device: " + e2.getMessage(), e2);
                try {
                    currentPort.close();
                } catch (IOException e) {
                    // Ignore.
                }
                currentPort = null;
                Log.e(TAG, "Opening device failed");
                return -1;
            }

            // The reader starts only after the port is open and configured.
            restartIoManager();
            return 0;
        } else {
            Log.e(TAG, "no device: " );
            return -1;
        }
    }

    /**
     * Same as write(byte[], int) with a fixed timeout of 1000.
     */
    public int write(byte[] data) {
        if (currentPort!= null && data != null ) {
            try {
                // Write some data!
                currentPort.write(data, 1000);
            } catch (IOException e) {
                Log.e(TAG, "send error " + e.getMessage(), e);
                return -1;
            }
        } else {
            return -1;
        }
        return 0;
    }

    /**
     * Fills up to buffer.length bytes and compacts the remainder like read(byte[], int), but
     * returns 0 rather than -1 when nothing is buffered.
     */
    public synchronized int read(byte[] buffer) {
        int len = 0;
        if (readLength != 0){
            len = Math.min(readLength, buffer.length);
            System.arraycopy(readBuffer, 0, buffer, 0, len);
            System.arraycopy(readBuffer, len, readBuffer, 0, readLength - len);
            readLength -= len;
        }
        return len;
    }

}
