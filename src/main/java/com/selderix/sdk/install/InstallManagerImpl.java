/*
 * Installs and uninstalls APKs through one of two platform paths, chosen by SDK level, and reports
 * results through an InstallApkListener. On SDK 23 or lower it uses a lazily created
 * ApplicationManager and attaches an OnFinishObserver after starting the operation. Above 23 it
 * calls DeviceManager with a binder observer stub. Both paths turn the platform return code into a
 * listener call. An exception while building the message, or any Exception while starting the
 * operation, is reported as code -1000 with the exception text.
 */
package com.selderix.sdk.install;

import android.content.Context;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageInstallObserver;
import android.device.DeviceManager;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

import com.udroid.content.pm.ApplicationManager;
import com.udroid.content.pm.OnFinishObserver;
import com.selderix.file.logfile;
import com.selderix.sdk.install.listener.InstallApkListener;
import com.selderix.sdk.install.utils.InstallAppCodeConstant;

public class InstallManagerImpl {
    private static final String TAG = "InstallManagerImpl";

    /**
     * Static, so each call to the public constructor replaces the context used by every instance,
     * including the singleton.
     */
    private static Context mContext;

    /**
     * Created on the first getInstance call; later calls return the same object and ignore their
     * context argument.
     */
    public static InstallManagerImpl mSystemManager = null;

    /**
     * Created on first use on the SDK 23-or-lower path and then reused by both install and
     * uninstall.
     */
    ApplicationManager am;

    public static InstallManagerImpl getInstance(Context context) {
        if (mSystemManager == null) {
            mSystemManager = new InstallManagerImpl(context);
        }
        return mSystemManager;
    }

    /**
     * The stored context is only read when building the ApplicationManager and when passing it to
     * installPackage.
     */
    public InstallManagerImpl(Context context) {
        mContext = context;
    }


    /**
     * Install application
     * @param apkPath apk path
     */
    public void install(String apkPath,final InstallApkListener observer) throws Exception {
        logfile.printLog(TAG + "===install, apkPath:" + apkPath + "");
        try {
            boolean isOk =  false;
            int version = Build.VERSION.SDK_INT;
            // SDK 23 or below takes the ApplicationManager path and 24 or above goes through
            // DeviceManager; for example, SDK 23 uses ApplicationManager and SDK 28 uses
            // DeviceManager.
            if(version<=23){
                isOk = true;
            }
            logfile.printLog(TAG + "===Build.VERSION.SDK_INT:"+version);
            if (isOk) {
                if (am == null) {
                    am = new ApplicationManager(mContext);
                }
                // The observer is attached after installPackage returns, and the result arrives
                // only through that callback, not from this call.
                am.installPackage(mContext,apkPath,2);
                am.setOnInstalledPackaged(new OnFinishObserver() {
                        @Override
                        public void packageDeleted(String pkgName, int returnCode) {
                            // The install path only logs delete events; uninstall results are
                            // handled in uninstall().
                            logfile.printLog(TAG + "===packageDeleted, packageName:" + pkgName + ", returnCode:" + returnCode);
                        }

                        @Override
                        public void packageInstalled(String pkgName, int returnCode) {
                            logfile.printLog(TAG + "===packageInstalled, packageName：" + pkgName + ", returnCode:" + returnCode);
                            try {
                                // returnRspMsg turns the platform code into message text; if it or
                                // the listener throws, the listener is called again with -1000 and
                                // the exception text.
                                observer.onInstallFinished(pkgName, returnCode,
                                        InstallAppCodeConstant.returnRspMsg(returnCode));

                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "packageInstalled：" + e.getMessage());
                                observer.onInstallFinished(pkgName, -1000,
                                        "Install Failed:" + e.getMessage());

                            }
                        }
                    });

            } else {
                DeviceManager mDeviceManager = new DeviceManager();
                // The result comes back on the binder callback below, not from this call.
                mDeviceManager.installApplication(apkPath, false, new IPackageInstallObserver.Stub() {
                    @Override
                    public void packageInstalled(String pkgName, int returnCode) throws RemoteException {
                        logfile.printLog(TAG + "===packageInstalled, packageName：" + pkgName + ", returnCode:" + returnCode);
                        try {
                            observer.onInstallFinished(pkgName, returnCode,
                                    InstallAppCodeConstant.returnRspMsg(returnCode));

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "packageInstalled：" + e.getMessage());
                            observer.onInstallFinished(pkgName, -1000,
                                    "Install failed:" + e.getMessage());
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Errors before a callback exists are reported with the APK path in the package-name
            // slot, because no package name is known yet.
            observer.onInstallFinished(apkPath, -1000, "Install failed:" + e.getMessage());
        }

    }

    /**
     * Uninstall application
     * @param packageName package name of the application
     * @param observer  callback
     */
    public void uninstall(String packageName, final InstallApkListener observer) throws Exception {
        logfile.printLog(TAG + "===uninstall, packageName:" + packageName);
        try {
            boolean isOk =  false;
            int version = Build.VERSION.SDK_INT;
            // Uses the same SDK split as install.
            if(version<=23){
                isOk = true;
            }
            if (isOk) {
                if (am == null) {
                    am = new ApplicationManager(mContext);
                }

                // Deletion starts before the observer is attached, and the result is delivered
                // through packageDeleted below.
                am.deletePackage(packageName,1);
                am.setOnInstalledPackaged(new OnFinishObserver() {
                    @Override
                    public void packageDeleted(String pkgName, int returnCode) {
                        logfile.printLog(TAG + "===packageDeleted, packageName:" + pkgName + ", returnCode:" + returnCode);
                        try {
                            // Only return code 1 is reported as success; any other code gets the
                            // generic failure text but keeps its original value.
                            observer.onUnInstallFinished(pkgName, returnCode,
                                    returnCode == 1 ? "Uninstall successfully" : "Uninstall failed");
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "packageInstalled：" + e.getMessage());
                            observer.onUnInstallFinished(pkgName, -1000,
                                    "Uninstall Failed:" + e.getMessage());
                        }
                    }

                    @Override
                    public void packageInstalled(String pkgName, int returnCode) {
                        // Install events are only logged on the uninstall path.
                        logfile.printLog(TAG + "===packageInstalled, packageName：" + pkgName + ", returnCode:" + returnCode);
                    }
                });

            } else {
                DeviceManager mDeviceManager = new DeviceManager();
                mDeviceManager.uninstallApplication( packageName,false,new IPackageDeleteObserver.Stub() {
                    @Override
                    public void packageDeleted(String pkgName, int returnCode) throws RemoteException {
                        logfile.printLog(TAG + "===packageDeleted, packageName:" + pkgName + ", returnCode:" + returnCode);
                        try {
                            // Uses the same success rule as the ApplicationManager branch: only 1
                            // means success.
                            observer.onUnInstallFinished(pkgName, returnCode,
                                    returnCode == 1 ? "Uninstall successfully" : "Uninstall failed");

                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "packageInstalled：" + e.getMessage());
                            observer.onUnInstallFinished(pkgName, -1000,
                                    "Uninlstall failed:" + e.getMessage());
                        }
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Setup failures report the requested package name with code -1000.
            observer.onUnInstallFinished(packageName, -1000, "Uninstall failed:" + e.getMessage());
        }
    }
}
