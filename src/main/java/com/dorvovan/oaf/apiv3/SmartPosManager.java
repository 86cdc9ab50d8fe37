/*
 * Process-wide singleton that binds to a remote system interface service and hands out typed
 * manager interfaces from it. init stores the application context and starts the bind.
 * ServiceListener then publishes the connected ISystemService into remoteService under lock and
 * wakes all waiting threads. getBinder and getRemoteService block on that lock until a connection
 * arrives, so the manager getters depend on init having been called. On disconnect the listener
 * clears the service, wakes the waiters so they fail instead of hanging, and schedules one rebind
 * on the main thread five seconds later.
 */
package com.dorvovan.oaf.apiv3;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.dorvovan.common.Logger2;
import com.xgd.smartpos.manager.ISystemService;
import com.xgd.smartpos.manager.app.IAppManager;
import com.xgd.smartpos.manager.system.IDeviceManager;
import com.xgd.smartpos.manager.system.IHardwareManager;
import com.xgd.smartpos.manager.system.ISystemManager;

/**
 * The entrance of access to operation.
 */
public class SmartPosManager {

    /**
     * exchangeData returns ERROR for a remote failure and ERROR_PARAM for a missing connection or
     * buffer.
     */
    public static final int ERROR    = -1;
    public static final int SUCCESS  = 0;
    public static final int ERROR_PARAM  = -2;
    public static final int ERROR_NO_DEVICE = -13;

    /**
     * Module codes passed to getManagerBinder to select which manager binder the remote service
     * returns.
     */
    private static final int appCode = 1;
    private static final int systemCode = 2;
    private static final int deviceCode = 5;
    private static final int hardwareCode = 8;
    /**
     * Base code of the device model, taken from the device type property.
     */
    private static final int modelCode = resolveModelCode();

    /**
     * Static fields initialise in textual order, so this relies on modelCode being declared above
     * it. With type N5 (10000000) this gives 10200431, and buildNumber gives (10000000 + 220316) *
     * 10 + 1 = 102203161. An unknown type gives 200431 and 2203161.
     */
    public static final int versionCode = modelCode + 200431;
    public static final int buildNumber = (modelCode + 220316) * 10 + 1;

    /**
     * Guards the remote service and signals when it is (re)connected.
     */
    final Object lock = new Object();

    /**
     * Application context parameter.
     */
    private Context appContext;

    /**
     * System service connector, used to bind system interface service.
     */
    private ServiceConnection connection;

    /**
     * The remote service to communication with system interface service.
     */
    volatile ISystemService remoteService;


    /**
     * Only the application context taken in init is stored, so the static instance does not hold
     * an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static SmartPosManager instance;

    private SmartPosManager() {
        this.connection = new ServiceListener(this);
    }

    /**
     * @return SmartPosManager instance.
     */
    public static SmartPosManager getInstance() {
        synchronized (SmartPosManager.class) {
            if (instance == null) {
                instance = new SmartPosManager();
            }
        }

        return instance;
    }

    /**
     * Binds to an explicit component with flag 1, which is Context.BIND_AUTO_CREATE. It needs
     * appContext from init and throws when the bind is refused. The connection itself arrives
     * later through ServiceListener.
     */
    final void bindSystemService() {
        Logger2.info("start bind system service");

        Intent serviceIntent = new Intent();

        serviceIntent.setComponent(new ComponentName(
                "com.xgd.possystemservice",
                "com.xgd.smartpos.systemservice.SystemInterfaceService"));

        if (!this.appContext.bindService(serviceIntent, this.connection, 1)) {
            Logger2.error("bind system service fail");

            throw new RuntimeException("bind system service fail");
        }

    }

    private static int resolveModelCode() {
        // Uses the device type property, falls back to the product model, then to an empty string.
        // If the reader fails it yields null, which matches no branch below.
        String type = SystemPropertyReader.getPropOrDefault("ro.xgd.type",
                                                            SystemPropertyReader.getPropOrDefault("ro.product.model", ""));

        // Only N5s is compared case-insensitively; every other type must match exactly, and an
        // unknown type gives 0.
        if ("N5s".equalsIgnoreCase(type) || "N6".equals(type)) {
            return 30000000;
        }

        if ("N5".equals(type)) {
            return 10000000;
        }

        if ("N86".equals(type)) {
            return 50000000;
        }

        if ("N3".equals(type)) {
            return 20000000;
        }

        if ("F900".equals(type)) {
            return 40000000;
        }

        if ("N5PRO".equals(type)) {
            return 60000000;
        }

        if ("UN20".equals(type)) {
            return 70000000;
        }

        if ("N82".equals(type)) {
            return 80000000;
        }
        return 0;
    }

    /**
     * Waits at most once, with no timeout. If it is woken by a disconnect or an interrupt while
     * still unconnected, the null check below turns that into a RemoteException.
     */
    private IBinder getBinder(int moduleCode) throws RemoteException {
        ISystemService service;
        synchronized (this.lock) {
            if (this.remoteService == null) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            service = this.remoteService;
        }

        if (service == null) {
            throw new RemoteException("system service not connected");
        }

        return service.getManagerBinder(moduleCode);
    }

    /**
     * Must run before any manager getter. Bind failures are only printed, so after a failed bind
     * the getters stay blocked in wait until some later connection.
     */
    public void init(Context context) {
        this.appContext = context.getApplicationContext();

        try {
            this.bindSystemService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same single wait as getBinder, but returns null instead of throwing when no service
     * is present after waking.
     */
    public ISystemService getRemoteService() {
        synchronized (this.lock) {
            if (this.remoteService == null) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return this.remoteService;
    }

    /**
     * Each getter converts the module binder to its interface and returns null when getBinder
     * throws.
     */
    public ISystemManager getSystemManager() {
        try {
            return ISystemManager.Stub.asInterface(this.getBinder(systemCode));
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    public IAppManager getAppManager() {
        try {
            return IAppManager.Stub.asInterface(this.getBinder(appCode));
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    public IDeviceManager getDeviceManager() {
        try {
            return IDeviceManager.Stub.asInterface(this.getBinder(deviceCode));
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    public IHardwareManager getHardwareManager() {
        try {
            return IHardwareManager.Stub.asInterface(this.getBinder(hardwareCode));
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Does not wait for a connection: with no service yet, or with a null dIn or dOut, it returns
     * ERROR_PARAM at once. attachOut is not checked and is passed to transceiveData before dOut.
     */
    public int exchangeData(int command, byte[] dIn,
                            byte[] dOut, byte[] attachOut) {
        ISystemService service = this.remoteService;
        if (service == null || dIn == null || dOut == null) {
            return ERROR_PARAM;
        }

        try {
            return service.transceiveData(command, dIn, attachOut, dOut);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return ERROR;
    }

    class ServiceListener implements ServiceConnection {
        final SmartPosManager manager;

        ServiceListener(SmartPosManager manager) {
            this.manager = manager;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Logger2.debug("system service onServiceConnected : {}",  name);
            synchronized (this.manager.lock) {
                // notifyAll releases every thread blocked in getBinder or getRemoteService.
                this.manager.remoteService = ISystemService.Stub.asInterface(service);
                this.manager.lock.notifyAll();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger2.debug("onServiceDisconnected -> {}", name);

            synchronized (this.manager.lock) {
                // The service is cleared before waking the waiters, so they see null and fail
                // rather than use a dead binder.
                this.manager.remoteService = null;
                this.manager.lock.notifyAll();
            }

            Logger2.debug("re-bind system service");

            // The rebind runs on the main looper after 5000 ms. If that bind throws, the error is
            // only printed and no further retry is scheduled from here.
            new Handler(Looper.getMainLooper()).postDelayed(new RebindTask(this), 5000L);
        }

        class RebindTask implements Runnable {
            final ServiceListener listener;

            RebindTask(ServiceListener listener) {
                this.listener = listener;
            }

            public void run() {
                try {
                    this.listener.manager.bindSystemService();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }
}
