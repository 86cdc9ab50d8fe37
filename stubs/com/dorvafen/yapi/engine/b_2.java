/*
 * Stand-in for the Dorvafen device service (package com.dorvafen.yapi, bound from com.dorvafen.ysdk),
 * which is not available: the members the terminal code calls. VirtualDeviceService implements it.
 */
package com.dorvafen.yapi.engine;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The device service: device info and the handles of its devices. */
public interface b_2 extends IInterface {
    String DESCRIPTOR = "com.dorvafen.yapi.engine.b_2";

    /** Device info: COMMOM_MODEL_EX, sn, vendor, os_ver, service_ver, hardware, HardwareVer. */
    Bundle w0() throws RemoteException;

    /** Sets the date and time, yyyyMMddHHmmss. */
    void b(String dateTime) throws RemoteException;

    /** Logs in to the device service. */
    void a(Bundle params, String login) throws RemoteException;

    com.dorvafen.yapi.device.pinpad.m_2 S() throws RemoteException;

    com.dorvafen.yapi.device.reader.icc.b_2 r(int slot) throws RemoteException;

    com.dorvafen.yapi.card.cpu.b_2 b(com.dorvafen.yapi.device.reader.icc.b_2 reader) throws RemoteException;

    com.dorvafen.yapi.device.reader.mag.b_2 S0() throws RemoteException;

    com.dorvafen.yapi.device.printer.f_2 m() throws RemoteException;

    com.dorvafen.yapi.device.led.a_2 F() throws RemoteException;

    com.dorvafen.yapi.device.printer.d_2 Q2() throws RemoteException;

    com.dorvafen.yapi.device.serialport.e_2 n(int id) throws RemoteException;

    com.dorvafen.yapi.device.serialport.d_2 e(String name) throws RemoteException;

    com.dorvafen.yapi.device.beeper.b_2 G() throws RemoteException;

    com.dorvafen.yapi.emv.l_2 a0() throws RemoteException;

    com.dorvafen.yapi.emv.r_2 T1() throws RemoteException;

    com.dorvafen.yapi.device.scanner.a_2 R0() throws RemoteException;

    com.dorvafen.yapi.device.logrecorder.a_2 g3() throws RemoteException;

    com.dorvafen.yapi.card.cpu.c_2 e3() throws RemoteException;

    com.dorvafen.yapi.card.emulate.a_2 P1() throws RemoteException;

    /** The service's binder side. */
    abstract class b_3 extends Binder implements b_2 {
        protected b_3() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a binder that onServiceConnected hands over. */
        public static b_2 b(IBinder binder) {
            return binder == null ? null : (b_2) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
