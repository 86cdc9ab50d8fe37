package com.xgd.smartpos.manager;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;

import com.xgd.smartpos.manager.app.IAppManager;
import com.xgd.smartpos.manager.app.InstallObserver;
import com.xgd.smartpos.manager.app.UninstallObserver;
import com.xgd.smartpos.manager.system.IDeviceManager;
import com.xgd.smartpos.manager.system.IHardwareManager;
import com.xgd.smartpos.manager.system.ISystemManager;
import com.xgd.smartpos.manager.system.NetworkStatusListener;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the terminal's system service (com.xgd.possystemservice): it hands out its app,
 * system, device and hardware managers by module code (1, 2, 5, 8) and keeps what they set in
 * memory. Installing takes an existing .apk file (the package is named after the file), USB CDC
 * sets sys.usb.config, airplane mode the global setting, "setprop" commands and the power-off
 * command (any model's base + 201226) are carried out on this simulated terminal and logged.
 */
public class VirtualSystemService extends ISystemService.Stub {

    private final Context context;
    private final Set<String> installed = new HashSet<>();
    private final Map<String, Object> state = new HashMap<>();

    public VirtualSystemService(Context context) {
        this.context = context;
    }

    /** What the managers have set: firmware, tms, mobileData, roaming, dataSlot, homeKey, ... */
    public synchronized Object get(String name) {
        return state.get(name);
    }

    private synchronized boolean set(String name, Object value) {
        state.put(name, value);
        System.out.println("[SystemService] " + name + " = " + value);
        return true;
    }

    private final IAppManager.Stub appManager = new IAppManager.Stub() {
        @Override
        public void installApp(String path, InstallObserver observer, String installer) throws RemoteException {
            File file = new File(path);
            if (!file.isFile() || !path.endsWith(".apk")) {
                observer.onInstallFinished(null, -3, "no package file " + path);
                return;
            }
            String name = file.getName().substring(0, file.getName().length() - 4);
            synchronized (VirtualSystemService.this) {
                installed.add(name);
            }
            observer.onInstallFinished(name, 1, "installed by " + installer);
        }

        @Override
        public void uninstallApp(String packageName, UninstallObserver observer) throws RemoteException {
            boolean removed;
            synchronized (VirtualSystemService.this) {
                removed = installed.remove(packageName);
            }
            observer.onUninstallFinished(packageName, removed ? 1 : -3, removed ? "uninstalled" : "not installed");
        }
    };

    private final ISystemManager.Stub systemManager = new ISystemManager.Stub() {
        @Override
        public void updateFirmware(String path, int mode) {
            set("firmware", path);
        }

        @Override
        public int updateTms(String path) {
            return new File(path).isFile() && set("tms", path) ? 0 : -3;
        }

        @Override
        public boolean executeCommand(String command) {
            String[] words = command.trim().split("\\s+");
            if (words.length == 3 && words[0].equals("setprop")) {
                return set(words[1], words[2]);
            }
            return command.trim().equals("reboot -p") && set("power", "off");
        }

        @Override
        public void reboot() {
            set("power", "reboot");
        }

        @Override
        public void setUsbCdcEnabled(boolean enabled) {
            try {
                Class.forName("android.os.SystemProperties").getMethod("set", String.class, String.class)
                        .invoke(null, "sys.usb.config", enabled ? "only_acm_tty" : "mtp");
                set("usbCdc", enabled);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void setAirplaneMode(boolean on) {
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
            set("airplane", on);
        }

        @Override
        public void setNetworkStatusListener(NetworkStatusListener listener) throws RemoteException {
            Map<String, Object> status;
            synchronized (VirtualSystemService.this) {
                status = new HashMap<>(state);
            }
            listener.onData(status);
            listener.onComplete(status);
        }

        @Override
        public void switchMobileDataSlot(int slot) {
            set("dataSlot", slot);
        }
    };

    private final IDeviceManager.Stub deviceManager = new IDeviceManager.Stub() {
        @Override
        public void setMobileDataEnabled(boolean enabled) {
            set("mobileData", enabled);
        }

        @Override
        public void setDataRoamingEnabled(boolean enabled) {
            set("roaming", enabled);
        }
    };

    private final IHardwareManager.Stub hardwareManager = new IHardwareManager.Stub() {
        @Override
        public void setHomeKeyEnabled(boolean enabled) {
            set("homeKey", enabled);
        }

        @Override
        public boolean setTaskKeyEnabled(boolean enabled) {
            return set("taskKey", enabled);
        }

        @Override
        public boolean setPowerKeyEnabled(boolean enabled) {
            return set("powerKey", enabled);
        }

        @Override
        public boolean setControlBarDisabled(boolean disabled) {
            return set("controlBarDisabled", disabled);
        }
    };

    @Override
    public IBinder getManagerBinder(int moduleCode) {
        switch (moduleCode) {
            case 1:
                return appManager;
            case 2:
                return systemManager;
            case 5:
                return deviceManager;
            case 8:
                return hardwareManager;
            default:
                return null;
        }
    }

    /** The power-off command of any model; other commands are unknown here (-1). */
    @Override
    public int transceiveData(int command, byte[] dIn, byte[] attachOut, byte[] dOut) {
        return command % 10000000 == 201226 && set("power", "off") ? 0 : -1;
    }
}
