/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: the
 * members the terminal code calls. VirtualUsdkService implements it.
 */
package com.usdk.apiservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The device service: registration and the handles of its devices. */
public interface UDeviceService extends IInterface {
    String DESCRIPTOR = "com.usdk.apiservice.aidl.UDeviceService";

    void register(boolean useEpp) throws RemoteException;

    com.usdk.apiservice.aidl.device.UDeviceManager getDeviceManager() throws RemoteException;

    com.usdk.apiservice.aidl.beeper.UBeeper getBeeper() throws RemoteException;

    com.usdk.apiservice.aidl.led.ULed getLed(String rfDeviceName) throws RemoteException;

    com.usdk.apiservice.aidl.vectorprinter.UVectorPrinter getVectorPrinter() throws RemoteException;

    com.usdk.apiservice.aidl.pinpad.UPinpad getPinpad(com.usdk.apiservice.aidl.pinpad.KAPId kapId, int keySystem, String deviceName) throws RemoteException;

    com.usdk.apiservice.aidl.magreader.UMagReader getMagReader() throws RemoteException;

    com.usdk.apiservice.aidl.rfreader.URFReader getRFReader(String deviceName) throws RemoteException;

    com.usdk.apiservice.aidl.icreader.UICCpuReader getICCpuReader() throws RemoteException;

    com.usdk.apiservice.aidl.serialport.USerialPort getSerialPort(String deviceName) throws RemoteException;

    /** The service's binder side. */
    abstract class Stub extends Binder implements UDeviceService {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static UDeviceService asInterface(IBinder binder) {
            // A binder from another process gives null here, since queryLocalInterface finds no
            // local object; an AIDL-generated Stub would wrap such a binder in a proxy instead.
            return binder == null ? null : (UDeviceService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
