package com.torrovik.cardterminal.hal.t1;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.torrovik.utils.logger.Logger;
import com.topwise.cloudpos.aidl.AidlDeviceService;
import com.topwise.cloudpos.aidl.buzzer.AidlBuzzer;
import com.topwise.cloudpos.aidl.camera.AidlCameraScanCode;
import com.topwise.cloudpos.aidl.cpucard.AidlCPUCard;
import com.topwise.cloudpos.aidl.decoder.AidlDecoderManager;
import com.topwise.cloudpos.aidl.emv.level2.AidlAmex;
import com.topwise.cloudpos.aidl.emv.level2.AidlEmvL2;
import com.topwise.cloudpos.aidl.emv.level2.AidlEntry;
import com.topwise.cloudpos.aidl.emv.level2.AidlPaypass;
import com.topwise.cloudpos.aidl.emv.level2.AidlPaywave;
import com.topwise.cloudpos.aidl.emv.level2.AidlPure;
import com.topwise.cloudpos.aidl.emv.level2.AidlQpboc;
import com.topwise.cloudpos.aidl.iccard.AidlICCard;
import com.topwise.cloudpos.aidl.led.AidlLed;
import com.topwise.cloudpos.aidl.magcard.AidlMagCard;
import com.topwise.cloudpos.aidl.pedestal.AidlPedestal;
import com.topwise.cloudpos.aidl.pinpad.AidlPinpad;
import com.topwise.cloudpos.aidl.printer.AidlPrinter;
import com.topwise.cloudpos.aidl.psam.AidlPsam;
import com.topwise.cloudpos.aidl.rfcard.AidlRFCard;
import com.topwise.cloudpos.aidl.serialport.AidlSerialport;
import com.topwise.cloudpos.aidl.shellmonitor.AidlShellMonitor;
import com.topwise.cloudpos.aidl.system.AidlSystem;

/**
 * Process-wide holder of the binding to the device service. Every hardware interface is obtained
 * through the AidlDeviceService received once the connection is made.
 */
public class DeviceServiceManager {

    private static String TAG = "DeviceServiceManager";

    private static volatile DeviceServiceManager instance;
    private Context mContext;

    /**
     * device service package, class and action
     */
    private static String DEVICE_SERVICE_PACKAGE_NAME = "com.android.topwise.topusdkservice";
    private static String DEVICE_SERVICE_CLASS_NAME = "com.android.topwise.topusdkservice.service.DeviceService";

    private static String ACTION_DEVICE_SERVICE = "topwise_cloudpos_device_service";

    /**
     * DeviceService instance
     */
    private AidlDeviceService mDeviceService;

    /**
     * The instance is created lazily on the first call and kept for the life of the process.
     */
    public static DeviceServiceManager getInstance() {
        if (instance == null) {
            synchronized (DeviceServiceManager.class) {
                if (instance == null) {
                    instance = new DeviceServiceManager();
                }
            }
        }
        return instance;
    }


    private volatile boolean isBind = false;

    public boolean isBind() {
        return isBind;
    }

    /**
     * The service is addressed by explicit package, class and action. A true result only means the
     * bind has started. mDeviceService is set later in onServiceConnected on the main thread, so
     * the getters return null until then. Any exception is logged and reported as false.
     */
    public boolean bindDeviceService(Context context) {
        // The context is kept because unbindService must be called on the same context that bound.
        this.mContext = context;
        Intent intent = new Intent();
        intent.setAction(ACTION_DEVICE_SERVICE);
        intent.setClassName(DEVICE_SERVICE_PACKAGE_NAME, DEVICE_SERVICE_CLASS_NAME);
        try {
            boolean bindResult = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            Logger.instance().i(TAG, "bindResult = " + bindResult);
            return bindResult;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * If no bind has happened, mContext is null and the call fails inside the try; that failure is
     * only logged.
     */
    public void unBindDeviceService() {
        Logger.instance().i(TAG, "unBindDeviceService");
        try {
            mContext.unbindService(mConnection);
            mDeviceService = null;
            isBind = false;
        } catch (Exception e) {
            Logger.instance().i(TAG, "unbind DeviceService service failed : " + e);
        }
    }

    /**
     * Both bind and unbind use this one object, because unbindService matches the connection by
     * identity.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger.instance().i(TAG, "onServiceConnected");
            mDeviceService = AidlDeviceService.Stub.asInterface(service);
            Logger.instance().d(TAG, "gz mDeviceService" + mDeviceService);
            // isBind turns true only here, once the binder is usable, and not when bindService
            // returns.
            isBind = true;
            Logger.instance().i(TAG, "onServiceConnected  :  " + mDeviceService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.instance().i(TAG, "onServiceDisconnected");
            Logger.instance().i(TAG, "onServiceDisconnected  :  " + mDeviceService);
            mDeviceService = null;
            isBind = false;
        }
    };

    /**
     * Get system management instance
     *
     * @return system management instance
     */
    public AidlSystem getSystemManager() {
        // Unlike the other getters, this one logs every path it takes, including the null result.
        Logger.instance().i(TAG, "getSystemManager");
        try {
            if (null != mDeviceService) {
                Logger.instance().i(TAG, "mDeviceService != null");
                return AidlSystem.Stub.asInterface(mDeviceService.getSystemService());
            }
        } catch (RemoteException e) {
            Logger.instance().i(TAG, "RemoteException e = " + Log.getStackTraceString(e));
            e.printStackTrace();
        }
        Logger.instance().i(TAG, "return null");
        return null;
    }

    public AidlBuzzer getBuzzer() {
        // Every getter follows this pattern. It returns null while not connected and makes a fresh
        // remote lookup on each call. It also returns null when that call throws RemoteException,
        // and Stub.asInterface gives null if the service hands back no binder.
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlBuzzer.Stub.asInterface(mDeviceService.getBuzzer());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public AidlDecoderManager getDecoder() {
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlDecoderManager.Stub.asInterface(mDeviceService.getDecoder());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get an instance of LED light management
     *
     * @return an instance of LED light management
     */
    public AidlLed getLed() {
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlLed.Stub.asInterface(mDeviceService.getLed());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get an instance of password management
     *
     * @param type pinpad port
     * @return An instance of the password management device
     */
    public AidlPinpad getPinpadManager(int type) {
        // type is passed straight to the service as the pinpad port, with no range check here.
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlPinpad.Stub.asInterface(mDeviceService.getPinPad(type));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get an instance of printer management
     *
     * @return An instance of printer management
     */
    public AidlPrinter getPrintManager() {
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlPrinter.Stub.asInterface(mDeviceService.getPrinter());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get an instance of the contact card management
     *
     * @return an instance of contact card management
     */
    public AidlICCard getICCardReader() {
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlICCard.Stub.asInterface(mDeviceService.getInsertCardReader());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get the non-contact radio frequency card management instance
     *
     * @return the non-contact radio frequency card management instance
     */
    public AidlRFCard getRfCardReader() {
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlRFCard.Stub.asInterface(mDeviceService.getRFIDReader());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get an instance of the SAM card slot management
     *
     * @return An instance of the SAM card slot management
     */
    public AidlPsam getPsamCardReader(int type) {
        // type selects the SAM slot and is passed to the service unchecked.
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlPsam.Stub.asInterface(mDeviceService.getPSAMReader(type));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get the instance of the magnetic stripe card management
     *
     * @return the instance of magnetic stripe card management
     */
    public AidlMagCard getMagCardReader() {
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlMagCard.Stub.asInterface(mDeviceService.getMagCardReader());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get the instance of the CPU card management
     *
     * @return the instance of the CPU card management
     */
    public AidlCPUCard getCPUCardReader() {
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlCPUCard.Stub.asInterface(mDeviceService.getCPUCard());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get an instance of serial port management
     *
     * @param serialPort The serial port number to be opened
     * @return an instance of serial port management
     */
    public AidlSerialport getSerialPort(int serialPort) {
        // The port number is passed to the service unchecked.
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlSerialport.Stub.asInterface(mDeviceService.getSerialPort(serialPort));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get an instance of shell monitor management
     *
     * @return an instance of shell monitor management
     */
    public AidlShellMonitor getShellMonitor() {
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlShellMonitor.Stub.asInterface(mDeviceService.getShellMonitor());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get an instance of the base management
     *
     * @return an instance of the base management
     */
    public AidlPedestal getPedestal() {
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlPedestal.Stub.asInterface(mDeviceService.getPedestal());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Acquire the Level-2 Emv kernel management instance
     *
     * @return AidlEmvL2
     */
    public AidlEmvL2 getEmvL2() {
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlEmvL2.Stub.asInterface(mDeviceService.getL2Emv());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Access to the Level-2 Pure kernel management instance
     *
     * @return AidlPure
     */
    public AidlPure getL2Pure() {
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlPure.Stub.asInterface(mDeviceService.getL2Pure());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Acquisition of Paypass floor management instances
     *
     * @return AidlPaypass
     */
    public AidlPaypass getL2Paypass() {
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlPaypass.Stub.asInterface(mDeviceService.getL2Paypass());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The Paywave floor management instance is acquired
     *
     * @return AidlPaywave
     */
    public AidlPaywave getL2Paywave() {
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlPaywave.Stub.asInterface(mDeviceService.getL2Paywave());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The core management instance of the Level-2Entry kernel is acquired
     *
     * @return AidlEntry
     */
    public AidlEntry getL2Entry() {
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlEntry.Stub.asInterface(mDeviceService.getL2Entry());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The Level-2 Amex kernel management instance is acquired
     *
     * @return AidlAmex
     */
    public AidlAmex getL2Amex() {
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlAmex.Stub.asInterface(mDeviceService.getL2Amex());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The Level-2 QPBOC kernel management instance is acquired
     *
     * @return AidlQpboc
     */
    public AidlQpboc getL2Qpboc() {
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlQpboc.Stub.asInterface(mDeviceService.getL2Qpboc());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The AidlCameraScanCode kernel management instance is acquired
     *
     * @return AidlCameraScanCode
     */
    public AidlCameraScanCode getCameraManager() {
        try {
            if (null == mDeviceService) {
                return null;
            }
            return AidlCameraScanCode.Stub.asInterface(mDeviceService.getCameraManager());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }
}
