package android.device;

import android.content.ComponentName;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.os.RemoteException;

/**
 * Stand-in for the i9100 platform's device service (android.device.DeviceManager, a vendor
 * platform class that is not available here). Settings, the clock, the launcher and the auto-run
 * app are logged, not applied; installs and removals report a failure.
 */
public class DeviceManager {

    /** The version code of the simulated firmware. */
    public static final int VERSION_CODE = 100;

    /** PackageManager's INSTALL_FAILED_INTERNAL_ERROR and DELETE_FAILED_INTERNAL_ERROR. */
    private static final int INSTALL_FAILED = -110;
    private static final int DELETE_FAILED = -1;

    public DeviceManager() {
    }

    public int getVersionCode() {
        return VERSION_CODE;
    }

    public boolean setSettingProperty(String key, String value) {
        VirtualDevice.log("setting " + key + "=" + value);
        return true;
    }

    public boolean setCurrentTime(long millis) {
        VirtualDevice.log("clock set to " + millis);
        return true;
    }

    public void installApplication(String apkPath, boolean launch, IPackageInstallObserver observer) {
        VirtualDevice.log("install " + apkPath + ": not supported");
        try {
            observer.packageInstalled(apkPath, INSTALL_FAILED);
        } catch (RemoteException e) {
            VirtualDevice.log("install observer failed: " + e);
        }
    }

    public void uninstallApplication(String packageName, boolean keepData, IPackageDeleteObserver observer) {
        VirtualDevice.log("uninstall " + packageName + ": not supported");
        try {
            observer.packageDeleted(packageName, DELETE_FAILED);
        } catch (RemoteException e) {
            VirtualDevice.log("uninstall observer failed: " + e);
        }
    }

    public boolean setDefaultLauncher(ComponentName component) {
        VirtualDevice.log("default launcher " + component);
        return component != null;
    }

    public void setAutoRunningApp(ComponentName component, int type) {
        VirtualDevice.log("auto-run app " + component + " (type " + type + ")");
    }
}
