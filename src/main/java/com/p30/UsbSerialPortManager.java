/*
 * Owns one USB serial port: open picks the driver of the first attached device the prober
 * recognises and opens the chosen port at 38400 baud, after which read and write return status
 * codes. A receiver registered at construction records permission results and closes the port when
 * its device is detached. Permission state goes from Unknown to Requested when open asks the
 * system, then to Granted or Denied from the broadcast, and back to Unknown on close. I/O failures
 * close the port, and dispose unregisters the receiver.
 */
package com.p30;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.util.Pair;

import com.torrovik.cardterminal.hal.BasePinPad;
import com.pinpad.usb.driver.CdcAcmSerialDriver;
import com.pinpad.usb.driver.ProbeTable;
import com.pinpad.usb.driver.UsbSerialDriver;
import com.pinpad.usb.driver.UsbSerialPort;
import com.pinpad.usb.driver.UsbSerialProber;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class UsbSerialPortManager {

    private static final String USB_TAG = "USBDevice";
    public static boolean debugEnabled = true;

    public enum DriverType {
        /**
         * The class is handed to ProbeTable.addProduct so that the prober builds this driver for
         * matching devices.
         */
        CdcAcm(CdcAcmSerialDriver.class);

        private Class<? extends UsbSerialDriver> mdriverClass;

        DriverType(Class<? extends UsbSerialDriver> driverClass) {
            mdriverClass = driverClass;
        }
    }


    //获取权限状态的变量
    private enum PermissionState {
        Unknown, Requested, Granted, Denied
    }


    private enum LogLevel {
        INFO, WARM, ERROR,
    }

    private static void log(LogLevel level, String message) {
        if (!debugEnabled) {
            return;
        }
        // WARM goes to Log.w, and every level other than INFO or WARM goes to Log.e.
        if (level == LogLevel.INFO) {
            Log.i(USB_TAG, message);
        } else if (level == LogLevel.WARM) {
            Log.w(USB_TAG, message);
        } else {
            Log.e(USB_TAG, message);
        }
    }

    //权限状态的变量
    private PermissionState permissionState = PermissionState.Unknown;

    //构造时根据设备表创建
    private UsbSerialProber prober;

    /**
     * 上下文环境
     */
    private Context context;

    /**
     * 广播接收者
     */
    private BroadcastReceiver receiver;

    private UsbSerialPort port;

    private int portIndex = 0;

    /**
     * Set only after both open and configure succeed; read, write, setSerialParameters and
     * matchesDevice refuse to touch the port while it is false.
     */
    private boolean opened = false;

    public UsbSerialPortManager(Context context, Map<Pair<Integer, Integer>, DriverType> customTable) {
        this.context = context;
        // A null or empty table leaves prober null, and open then falls back to the default
        // prober.
        if (customTable != null && customTable.size() > 0) {
            ProbeTable table = new ProbeTable();
            for (Pair<Integer, Integer> item : customTable.keySet()) {
                table.addProduct(item.first, item.second, customTable.get(item).mdriverClass);
            }
            this.prober = new UsbSerialProber(table);
        }
        if (this.context == null) {
            throw new RuntimeException("content is null");
        } else {
            this.createReceiver();
            this.registerReceiver();
        }
    }


    void createReceiver() {
        if (this.receiver == null) {
            this.receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    log(LogLevel.INFO, "TerminalFragment 接收到广播 ====> " + intent.getAction());
                    // Grant result for the permission request sent by open; the extra defaults to
                    // false, so a missing extra counts as Denied.
                    if (intent.getAction().equals("com.hoho.android.usbserial.GRANT_USB")) {
                        permissionState = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ? PermissionState.Granted : PermissionState.Denied;
                        return;
                    }

                    if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                        // Attach broadcasts are read the same way, so an attach without the grant
                        // extra sets Denied.
                        permissionState = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ? PermissionState.Granted : PermissionState.Denied;
                        return;
                    }

                    if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // Only a detach of the device behind the open port closes it; other
                        // devices are ignored.
                        if (matchesDevice(device)) {
                            close();
                        }
                        return;
                    }

                }
            };
        }
    }

    void registerReceiver() {
        if (this.context == null || this.receiver == null) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("com.hoho.android.usbserial.GRANT_USB");
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver, while system USB
        // broadcasts are still delivered.
        this.context.registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void open(int index, BasePinPad.OpenPortCallback callback) throws Exception {
        // A second open while the port is open only reports success; it neither rescans nor
        // switches to a different index.
        if (opened) {
            log(LogLevel.INFO, "is opened, continue");
            callback.onOpen(true);
            return;
        }

        portIndex = index;
        UsbSerialDriver driver = null;
        //获取 USBManager
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Scans attached devices in map order and keeps the first driver found; the break stops a
        // later non-matching device from resetting driver to null.
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            log(LogLevel.INFO, "find usb " + String.format(Locale.US, "Vendor %04X, Product %04X", usbDevice.getVendorId(), usbDevice.getProductId()));
            //获取 设备上可用的串口
            if (prober != null) {
                driver = prober.probeDevice(usbDevice);
            } else {
                driver = UsbSerialProber.getDefaultProber().probeDevice(usbDevice);
            }
            if (driver != null) {
                log(LogLevel.INFO, "find the right usb devices");

                break;
            }
        }

        if (driver == null) {
            log(LogLevel.INFO, "can't find the right devices");
            callback.onOpen(false);
            return;
        }

        // Indices are zero-based: a driver with one port accepts only 0, so index 1 fails here,
        // while a negative index passes this check and makes get throw.
        if (driver.getPorts().size() <= index) {
            log(LogLevel.INFO, "usb devices port too big [" + driver.getPorts().size() + ";" + index + "]");
            callback.onOpen(false);
            return;
        }

        port = driver.getPorts().get(index);

        //开启使用 usb设备
        UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
        // On the first attempt, with no connection and no permission, this asks the system and
        // returns without calling the callback. Nothing here reopens the port after the grant
        // broadcast, so open has to be called again.
        if (connection == null && permissionState == PermissionState.Unknown && !usbManager.hasPermission(driver.getDevice())) {
            // 设置状态，说明已经进行权限请求
            permissionState = PermissionState.Requested;
            //创建接收
            PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.hoho.android.usbserial.GRANT_USB").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
            // 申请权限
            usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
            return;
        } else {
            // Any other failed openDevice, such as a retry after a request was already made,
            // requests permission again and reports failure at once.
            if (connection == null) {
                permissionState = PermissionState.Requested;
                //没有权限，进行申请
                PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.hoho.android.usbserial.GRANT_USB").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
                usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
                if (!usbManager.hasPermission(driver.getDevice())) {
                    log(LogLevel.INFO, "connection failed: permission denied");
                } else {
                    log(LogLevel.INFO, "connection failed: open failed");
                }
                callback.onOpen(false);
                return;
            }
        }

        try {
            port.open(connection);
            // The order is baud, data bits, stop bits, parity, the same order setSerialParameters
            // passes them: 38400, 8, 1, 0.
            port.setParameters(38400, 8, 1, 0);
            log(LogLevel.INFO, "open success");
            opened = true;
            callback.onOpen(true);
        } catch (Exception e) {
            log(LogLevel.INFO, "e = " + Log.getStackTraceString(e));
            callback.onOpen(false);
            close();
        }
    }

    public void close() {
        // Cleared first, so read and write start returning -1 before the port itself is closed.
        opened = false;
        try {
            UsbSerialPort aport = port;
            if (aport != null) {
                aport.close();
                port = null;
            }
        } catch (IOException e) {
            // Ignore.
        }
        log(LogLevel.INFO, "closed");
        // Reset to Unknown so that the next open can take the first permission branch again.
        permissionState = PermissionState.Unknown;
    }


    boolean matchesDevice(UsbDevice userDevice) {
        if (!opened || userDevice == null) {
            return false;
        }

        return port.getDevice().getDeviceId() == userDevice.getDeviceId();
    }

    public void setSerialParameters(int baudRate, int dataBits, int parity, int stopBits) {
        if (!opened) {
            log(LogLevel.ERROR, "is not opened , can't set baud");
            return;
        }

        try {
            // The arguments are reordered here: the caller gives parity before stop bits, and the
            // port takes stop bits before parity.
            port.setParameters(baudRate, dataBits, stopBits, parity);
        } catch (IOException e) {
            log(LogLevel.ERROR, "set baud failed: " + e.getMessage());
        }
    }

    /**
     * Returns 0 on success, -1 when not open, -2 on bad arguments (for example count 5 with a
     * 4-byte array), and -4 after any exception, which also closes the port.
     */
    public int write(byte[] data, int count) {
        if (!opened) {
            log(LogLevel.ERROR, "is not opened , send failed");
            return -1;
        }

        if (count <= 0 || data == null || data.length < count) {
            log(LogLevel.ERROR, "send param is error");
            return -2;
        }

        try {
            byte[] bytes = new byte[count];
            System.arraycopy(data, 0, bytes, 0, count);
            port.write(bytes, 2000);
        } catch (Exception e) {
            log(LogLevel.ERROR, "send error ==> " + e.getMessage());
            close();
            return -4;
        }
        return 0;
    }

    /**
     * Returns the number of bytes read, which can be 0 if nothing arrives within the 100 timeout.
     * Otherwise it returns -1 when not open, -2 on bad arguments, or -3 after an IOException,
     * which closes the port.
     */
    public int read(byte[] data, int count) {
        if (!opened) {
            log(LogLevel.ERROR, "is not opened , recv failed");
            return -1;
        }

        if (count <= 0 || data == null || data.length < count) {
            log(LogLevel.ERROR, "recv param is error");
            return -2;
        }
        try {
            byte[] bytes = new byte[count];

            int len = this.port.read(bytes, 100);
            if (len > 0) {
                System.arraycopy(bytes, 0, data, 0, len);
            }
            return len;
        } catch (IOException e) {
            log(LogLevel.ERROR, "connection lost: " + e.getMessage());
            close();
            return -3;
        }
    }



    /**
     * The receiver is unregistered here, so the instance cannot be reused after dispose.
     */
    public void dispose() {
        close();
        context.unregisterReceiver(receiver);
    }


}
