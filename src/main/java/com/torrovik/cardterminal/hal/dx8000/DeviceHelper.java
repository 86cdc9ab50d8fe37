/*
 * Keeps one shared handle to the DX8000 device service and passes each device request on to it.
 * Callers call init with a context and then bindService. When the system connects, the
 * ServiceConnection stores the service stub and hands it to the listener set by
 * setServiceListener, so that listener must be set before the connection arrives to be told. Every
 * getter and register reads the same service field. It is null before the connection and again
 * after a disconnect, so they work only while the service is connected.
 */
package com.torrovik.cardterminal.hal.dx8000;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.torrovik.utils.logger.Logger;
import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.beeper.UBeeper;
import com.usdk.apiservice.aidl.device.UDeviceManager;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.led.ULed;
import com.usdk.apiservice.aidl.magreader.UMagReader;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.pinpad.UPinpad;
import com.usdk.apiservice.aidl.rfreader.URFReader;
import com.usdk.apiservice.aidl.serialport.USerialPort;
import com.usdk.apiservice.aidl.vectorprinter.UVectorPrinter;

/**
 * Binds the DX8000's device service (com.usdk.apiservice) and hands out its device handles. The
 * service listener runs once the service is connected.
 */
public final class DeviceHelper {
    private static final String TAG = DeviceHelper.class.getName();
    /**
     * The single instance, reached through me(); the private constructor stops any other instance
     * from being made.
     */
    private static final DeviceHelper INSTANCE = new DeviceHelper();

    /**
     * The application context is used for binding; it is set by init, and bindService needs init
     * to have run first.
     */
    private Context context;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; every forwarding method
     * calls through it.
     */
    private UDeviceService service;
    private ServiceListener serviceListener;

    public interface BindCallback {
        void onSuccess();

        void onError();
    }

    public interface ServiceListener {
        void onConnected(UDeviceService service);
    }

    /**
     * One connection object for the life of the singleton, so every bind goes through the same
     * callbacks.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = UDeviceService.Stub.asInterface(binder);
            Logger.instance().d(TAG, "device service connected");
            // The listener is optional; the service is stored either way, so the getters work even
            // when no one is told.
            if (serviceListener != null) {
                serviceListener.onConnected(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, the forwarding methods call on null until the system connects the
            // service again.
            service = null;
        }
    };

    private DeviceHelper() {
    }

    public static DeviceHelper me() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Keeping the application context rather than the caller's ties the binding to the
        // application's lifetime instead of an activity's.
        this.context = context.getApplicationContext();
    }

    public void bindService(BindCallback callback) {
        Intent intent = new Intent("com.usdk.apiservice").setPackage("com.usdk.apiservice");
        // bindService returning true only means the bind was accepted; the service itself arrives
        // later in onServiceConnected, so onSuccess does not yet mean the getters can be used.
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            callback.onSuccess();
        } else {
            callback.onError();
        }
    }

    public void setServiceListener(ServiceListener listener) {
        serviceListener = listener;
    }

    public void register(boolean useEpp) throws RemoteException {
        service.register(useEpp);
    }

    public UDeviceManager getDeviceManager() throws RemoteException {
        return service.getDeviceManager();
    }

    public UBeeper getBeeper() throws RemoteException {
        return service.getBeeper();
    }

    public ULed getLed(String rfDeviceName) throws RemoteException {
        return service.getLed(rfDeviceName);
    }

    public UVectorPrinter getVectorPrinter() throws RemoteException {
        return service.getVectorPrinter();
    }

    public UPinpad getPinpad(KAPId kapId, int keySystem, String deviceName) throws RemoteException {
        return service.getPinpad(kapId, keySystem, deviceName);
    }

    public UMagReader getMagReader() throws RemoteException {
        return service.getMagReader();
    }

    public URFReader getRFReader(String deviceName) throws RemoteException {
        return service.getRFReader(deviceName);
    }

    public UICCpuReader getICCpuReader() throws RemoteException {
        return service.getICCpuReader();
    }

    /** The named serial port; null when the service can't give it. */
    public USerialPort getSerialPort(String deviceName) {
        // Unlike the other getters, this one catches the RemoteException, logs it and returns null
        // instead of passing the exception on.
        try {
            return service.getSerialPort(deviceName);
        } catch (RemoteException e) {
            Logger.instance().e(TAG, "no serial port " + deviceName + ": " + e.getMessage());
            return null;
        }
    }
}
