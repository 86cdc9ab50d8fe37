/*
 * Implements SystemController by forwarding each call to the managers of the SmartPosManager
 * singleton, the Ddi native interface, system properties, Settings.Global or broadcasts sent
 * through the held Context. Install and uninstall results arrive later through binder observer
 * stubs, which convert the raw service codes before calling the caller's OperationCallback. TMS
 * and logo updates convert their result synchronously. The device model, read from a system
 * property, decides which shutdown path is taken. Most methods catch service exceptions, log them
 * and return 0 or -1 instead of throwing.
 */
package com.dorvovan.oaf.apiv3.platform;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import codec.HexConverter;
import com.dorvovan.common.Logger2;
import com.dorvovan.oaf.apiv3.OperationCallback;
import com.dorvovan.oaf.apiv3.ResultCallback;
import com.dorvovan.oaf.apiv3.SmartPosManager;
import com.dorvovan.oaf.apiv3.SystemPropertyReader;
import com.xgd.smartpos.manager.app.InstallObserver;
import com.xgd.smartpos.manager.app.UninstallObserver;
import com.xgd.smartpos.manager.system.NetworkStatusListener;
import com.xinguodu.ddiinterface.Ddi;

import java.io.File;
import java.util.Map;

public class SystemControllerImpl implements SystemController {

    /**
     * Raw codes delivered to the install observer, which installResultConvert maps to API codes;
     * the same negative values are reused when converting uninstall codes.
     */
    private static final int INSTALL_SUCCESS = 1;
    private static final int ERROR_UNKNOWN = -1;
    private static final int ERROR_INVALID_PARAM = -2;
    private static final int ERROR_NOT_FOUND = -3;
    private static final int ERROR_ABORTED = -4;
    private static final int ERROR_TIMEOUT = -5;
    private static final int ERROR_SIGNATURE = -6;
    private static final int ERROR_STORAGE = -7;
    private static final int ERROR_VERSION = -8;
    private static final int ERROR_CONFLICT = -9;
    private static final int ERROR_PERMISSION = -10;
    private static final int ERROR_UNSUPPORTED = -11;

    /**
     * The success code from the uninstall observer, which uninstallResultConvert maps to 0.
     */
    private static final int UNINSTALL_SUCCESS = 1;

    private static final int UPDATE_SUCCESS = 1;
    private static final int UPDATE_ERROR_UNKNOWN = -1;
    private static final int UPDATE_ERROR_INVALID_PARAM = -2;
    private static final int UPDATE_ERROR_NOT_FOUND = -3;
    private static final int UPDATE_ERROR_ABORTED = -4;
    private static final int UPDATE_ERROR_TIMEOUT = -5;

    // 返回值
    private static final int RESULT_OK = 0;
    // 一般错误
    private static final int ERROR_GENERAL = -1;
    // 参数错误
    private static final int ERROR_BAD_ARGUMENT = -2;
    /**
     * TMS service codes that updateTmsResultConvert maps to -20301 and -20302; -4 has no case of
     * its own and falls to the default.
     */
    private static final int ERROR_MISSING = -3;
    private static final int ERROR_TIMEOUT_LEGACY = -5;

    /**
     * The base values of shutDownDevice's command code, by model.
     */
    private static final int SHUTDOWN_CMD_50M_N5 = 50000000;
    /**
     * Per-model base values for the shutdown command; shutDownDevice adds 201226 to the chosen
     * one, so 30000000 becomes 30201226.
     */
    private static final int SHUTDOWN_CMD_10M = 10000000;
    private static final int SHUTDOWN_CMD_20M = 20000000;
    private static final int SHUTDOWN_CMD_30M = 30000000;
    private static final int SHUTDOWN_CMD_50M_P200 = 50000000;
    private static final int SHUTDOWN_CMD_60M = 60000000;
    private static final int SHUTDOWN_CMD_70M = 70000000;
    private static final int SHUTDOWN_CMD_80M = 80000000;
    /**
     * Supplies the caller's package name, the content resolver and the broadcast sender.
     * installApp and uninstallApp reject a null context, and the airplane-mode and navigation-bar
     * methods check it before use.
     */
    private Context context;

    /**
     * Package-private, so instances are created from within this package.
     */
    SystemControllerImpl(Context context) {
        this.context = context;
    }

    /**
     * Prefers the ro.xgd.type property and falls back to Build.MODEL when it is empty. Any name
     * containing N5 in any letter case collapses to exactly "N5", so "n5pro" becomes "N5";
     * shutDownDevice can then compare it with equalsIgnoreCase.
     */
    private String getDeviceModel() {
        String model = SystemPropertyReader.getProp("ro.xgd.type");
        Logger2.debug("getModel model = {}", new Object[]{model});
        if (TextUtils.isEmpty(model)) {
            model = Build.MODEL;
            Logger2.debug("getModel ro.xgd.type == null", new Object[0]);
        }
        if (model.toUpperCase().contains("N5")) {
            model = "N5";
        }
        Logger2.debug("getModel model = {}", new Object[]{model});
        return model;
    }

    /**
     * Maps an install observer code to an API code. 1 becomes 0, and each known code from -1 to
     * -11 becomes -20100 minus its magnitude, so -6 gives -20106. Any other value, including 0,
     * becomes -1.
     */
    private int installResultConvert(int installResult) {
        Logger2.debug("installResultConvert installResult = {}", new Object[]{Integer.valueOf(installResult)});
        int result = RESULT_OK;
        switch (installResult) {
            case INSTALL_SUCCESS:
                result = RESULT_OK;
                break;
            case ERROR_UNKNOWN:
                result = -20101;
                break;
            case ERROR_INVALID_PARAM:
                result = -20102;
                break;
            case ERROR_NOT_FOUND:
                result = -20103;
                break;
            case ERROR_ABORTED:
                result = -20104;
                break;
            case ERROR_TIMEOUT:
                result = -20105;
                break;
            case ERROR_SIGNATURE:
                result = -20106;
                break;
            case ERROR_STORAGE:
                result = -20107;
                break;
            case ERROR_VERSION:
                result = -20108;
                break;
            case ERROR_CONFLICT:
                result = -20109;
                break;
            case ERROR_PERMISSION:
                result = -20110;
                break;
            case ERROR_UNSUPPORTED:
                result = -20111;
                break;
            default:
                result = ERROR_GENERAL;
                break;
        }
        Logger2.debug("installResultConvert result = {}", new Object[]{Integer.valueOf(result)});
        return result;
    }

    /**
     * Uses the same scheme with base -20200, but only for -1 to -5: -3 gives -20203, while -6 and
     * every unlisted value give -1.
     */
    private int uninstallResultConvert(int uninstallResult) {
        Logger2.debug("uninstallResultConvert uninstallResult = {}", new Object[]{Integer.valueOf(uninstallResult)});
        int result = RESULT_OK;
        switch (uninstallResult) {
            case UNINSTALL_SUCCESS:
                result = RESULT_OK;
                break;
            case ERROR_UNKNOWN:
                result = -20201;
                break;
            case ERROR_INVALID_PARAM:
                result = -20202;
                break;
            case ERROR_NOT_FOUND:
                result = -20203;
                break;
            case ERROR_ABORTED:
                result = -20204;
                break;
            case ERROR_TIMEOUT:
                result = -20205;
                break;
            default:
                result = ERROR_GENERAL;
                break;
        }
        Logger2.debug("uninstallResultConvert result = {}", new Object[]{Integer.valueOf(result)});
        return result;
    }

    /**
     * Maps a TMS service result: 0 stays 0, both -1 and -2 become -2, -3 gives -20301 and -5 gives
     * -20302. Anything else, such as -4 or a positive value, gives -1.
     */
    private int updateTmsResultConvert(int updateTmsResult) {
        Logger2.debug("updateTmsResultConvert updateTmsResult = {}", new Object[]{Integer.valueOf(updateTmsResult)});
        int result = RESULT_OK;
        switch (updateTmsResult) {
            case RESULT_OK:
                result = RESULT_OK;
                break;
            case ERROR_GENERAL:
                result = ERROR_BAD_ARGUMENT;
                break;
            case ERROR_BAD_ARGUMENT:
                result = ERROR_BAD_ARGUMENT;
                break;
            case ERROR_MISSING:
                result = -20301;
                break;
            case ERROR_TIMEOUT_LEGACY:
                result = -20302;
                break;
            default:
                result = ERROR_GENERAL;
                break;
        }
        Logger2.debug("updateTmsResultConvert result = {}", new Object[]{Integer.valueOf(result)});
        return result;
    }

    @Override
    public int installApp(final String filePath, final OperationCallback listener) {
        // Validation failures return -2 at once. Past this point the method returns 0, and
        // anything further is reported only through listener.
        if (TextUtils.isEmpty(filePath) || listener == null || context == null) {
            return -2;
        }
        try {
            // The observer converts the service's return code with installResultConvert before
            // calling listener, so listener sees 0, an -201xx code or -1, never the raw value.
            InstallObserver.Stub installCallback = new InstallObserver.Stub() {
                @Override
                public void onInstallFinished(String packageName, int returnCode, String msg) {
                    Logger2.debug("installApp packageName = {}", new Object[]{packageName});
                    Logger2.debug("installApp returnCode = {}", new Object[]{Integer.valueOf(returnCode)});
                    Logger2.debug("installApp msg = {}", new Object[]{msg});
                    listener.onResult(SystemControllerImpl.this.installResultConvert(returnCode));
                }
            };
            // The caller's own package name is passed along with the file path and the observer.
            SmartPosManager.getInstance().getAppManager().installApp(filePath, installCallback, context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("installApp service error");
        }
        return RESULT_OK;
    }

    @Override
    public int uninstallApp(final String packageName, final OperationCallback listener) {
        // Follows the same contract as installApp: -2 for an empty name, a null listener or a null
        // context. Otherwise it returns 0, and listener later receives 0, an -202xx code or -1.
        if (TextUtils.isEmpty(packageName) || listener == null || context == null) {
            return -2;
        }
        try {
            UninstallObserver.Stub installCallback = new UninstallObserver.Stub() {
                @Override
                public void onUninstallFinished(String packageName, int returnCode, String msg) {
                    Logger2.debug("uninstallApp packageName = {}", new Object[]{packageName});
                    Logger2.debug("uninstallApp returnCode = {}", new Object[]{Integer.valueOf(returnCode)});
                    Logger2.debug("uninstallApp msg = {}", new Object[]{msg});
                    listener.onResult(SystemControllerImpl.this.uninstallResultConvert(returnCode));
                }
            };
            SmartPosManager.getInstance().getAppManager().uninstallApp(packageName, installCallback);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("uninstallApp service error");
        }
        return RESULT_OK;
    }

    @Override
    public int updateFirmware(String filePath) {
        // The path must be non-empty and must name an existing file; either failure returns -2
        // before the service is called.
        if (TextUtils.isEmpty(filePath)) {
            return -2;
        }
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                Logger2.error("firmwareFilePath file not exist!");
                return -2;
            }
            // 0 is returned once the request is issued; this method reports no completion status.
            SmartPosManager.getInstance().getSystemManager().updateFirmware(filePath, 1);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("updateFirmware service error");
        }
        return RESULT_OK;
    }

    @Override
    public int updateBootLogo(String filePath) {
        // Starts at -1, so a thrown service call is converted by updateTmsResultConvert into -2.
        int result = -1;
        if (TextUtils.isEmpty(filePath)) {
            return -2;
        }
        try {
            result = SmartPosManager.getInstance().getSystemManager().updateTms(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("updateBootLogo service error");
        }
        return updateTmsResultConvert(result);
    }

    @Override
    public int updateTms(String filePath) {
        // As in updateBootLogo, a thrown service call leaves -1, which is converted to -2.
        int result = -1;
        if (TextUtils.isEmpty(filePath)) {
            return -2;
        }
        try {
            result = SmartPosManager.getInstance().getSystemManager().updateTms(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("updateBootLogo service error");
        }
        return updateTmsResultConvert(result);
    }

    @Override
    public int shutDownDevice() {
        boolean result = false;
        // An empty model string returns -1 before any shutdown attempt.
        String model = getDeviceModel();
        if (TextUtils.isEmpty(model)) {
            return -1;
        }
        int SDK_VERSION = Build.VERSION.SDK_INT;
        Logger2.debug("Build.VERSION.SDK_INT = {}", new Object[]{Integer.valueOf(SDK_VERSION)});
        try {
            // N3, P100, and N5 at API level 22 or below shut down through the shell command. For
            // them, the boolean outcome is mapped to 0 or -1 after the try block.
            if (model.equalsIgnoreCase("N3") || (model.equalsIgnoreCase("N5") && SDK_VERSION <= 22) || model.equalsIgnoreCase("P100")) {
                result = SmartPosManager.getInstance().getSystemManager().executeCommand("reboot -p");
            } else {
                // Every other model goes through exchangeData with a model-specific code. N5 takes
                // base 30000000 up to API level 25 and 60000000 above it, and N6 also takes
                // 30000000.
                int cmd_shutDown;
                if (model.equalsIgnoreCase("N5")) {
                    if (SDK_VERSION <= 25) {
                        cmd_shutDown = SHUTDOWN_CMD_30M;
                    } else {
                        cmd_shutDown = SHUTDOWN_CMD_60M;
                    }
                } else if (model.equalsIgnoreCase("N6")) {
                    cmd_shutDown = SHUTDOWN_CMD_30M;
                } else if (model.equalsIgnoreCase("P200") || model.equalsIgnoreCase("N86")) {
                    cmd_shutDown = SHUTDOWN_CMD_50M_P200;
                } else if (model.equalsIgnoreCase("UN20")) {
                    cmd_shutDown = SHUTDOWN_CMD_70M;
                } else if (model.equalsIgnoreCase("N82")) {
                    cmd_shutDown = SHUTDOWN_CMD_80M;
                } else {
                    // An unlisted model keeps base 0, so the command sent is 201226 alone.
                    cmd_shutDown = 0;
                }
                cmd_shutDown += 201226;
                Logger2.debug("cmd_shutDown = {}", new Object[]{Integer.valueOf(cmd_shutDown)});
                // The value returned by exchangeData is passed back unchanged, not mapped to 0 or
                // -1. For example, a P200 or N86 sends 50201226 with three 128-byte buffers.
                return SmartPosManager.getInstance().exchangeData(cmd_shutDown, new byte[128], new byte[128], new byte[128]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("shutDownDevice service error");
        }
        // Reached only by the shell path or after an exception; an exception leaves result false
        // and gives -1.
        if (result) {
            return RESULT_OK;
        }
        return -1;
    }

    @Override
    public int rebootDevice() {
        try {
            // Errors are only logged, so the method returns 0 in every case.
            SmartPosManager.getInstance().getSystemManager().reboot();
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("rebootDevice service error");
        }
        return RESULT_OK;
    }

    @Override
    public int setNtpServer(String serverAddress) {
        boolean result = false;
        if (TextUtils.isEmpty(serverAddress)) {
            return -2;
        }
        // 地址会拼接进命令执行,只允许主机名/IP字符
        if (!serverAddress.matches("[A-Za-z0-9.:-]+")) {
            return -2;
        }
        try {
            // The address becomes the value of a persistent system property set through a shell
            // command, and executeCommand's boolean decides between 0 and -1.
            String cmd = "setprop persist.backup.ntpServer " + serverAddress;
            Logger2.error("cmd:" + cmd);
            result = SmartPosManager.getInstance().getSystemManager().executeCommand(cmd);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("setNtpServer service error");
        }
        if (result) {
            return RESULT_OK;
        }
        return -1;
    }

    @Override
    public int enableUsbCdc() {
        try {
            // Failures are only logged, so this method and disableUsbCdc return 0 whatever the
            // service does.
            SmartPosManager.getInstance().getSystemManager().setUsbCdcEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("enableUsbCdc service error");
        }
        return RESULT_OK;
    }

    @Override
    public int disableUsbCdc() {
        try {
            SmartPosManager.getInstance().getSystemManager().setUsbCdcEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("enableUsbCdc service error");
        }
        return RESULT_OK;
    }

    @Override
    public boolean isUsbCdcEnabled() {
        // Reports enabled only when the sys.usb.config property contains only_acm_tty, compared in
        // lower case; an empty or missing property counts as disabled.
        String usbCdcStatus = SystemPropertyReader.getProp("sys.usb.config");
        if (TextUtils.isEmpty(usbCdcStatus)) {
            return false;
        }
        Logger2.debug("getUsbCdcStatus usbCdcStatus {}" + usbCdcStatus, new Object[0]);
        if (usbCdcStatus.toLowerCase().contains("only_acm_tty")) {
            return true;
        }
        return false;
    }

    @Override
    public int enableMobileData() {
        try {
            // The mobile data and roaming toggles log failures and return 0 regardless.
            SmartPosManager.getInstance().getDeviceManager().setMobileDataEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("enableMobileData service error");
        }
        return RESULT_OK;
    }

    @Override
    public int disableMobileData() {
        try {
            SmartPosManager.getInstance().getDeviceManager().setMobileDataEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("disableMobileData service error");
        }
        return RESULT_OK;
    }

    @Override
    public int enableDataRoaming() {
        try {
            SmartPosManager.getInstance().getDeviceManager().setDataRoamingEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("enableDataRoaming service error");
        }
        return RESULT_OK;
    }

    @Override
    public int disableDataRoaming() {
        try {
            SmartPosManager.getInstance().getDeviceManager().setDataRoamingEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("disableDataRoaming service error");
        }
        return RESULT_OK;
    }

    @Override
    public int enableAirplaneMode() {
        try {
            // Airplane mode is set through the system manager but read back from Settings.Global
            // in isAirplaneModeOn; both setters return 0 even when the call throws.
            SmartPosManager.getInstance().getSystemManager().setAirplaneMode(true);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("enableAirplaneMode service error");
        }
        return RESULT_OK;
    }

    @Override
    public int disableAirplaneMode() {
        try {
            SmartPosManager.getInstance().getSystemManager().setAirplaneMode(false);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("enableAirplaneMode service error");
        }
        return RESULT_OK;
    }

    @Override
    public boolean isAirplaneModeOn() {
        if (context == null) {
            return false;
        }
        // A missing airplane_mode_on setting defaults to 0 and reads as off; any nonzero value
        // counts as on.
        int value = Settings.Global.getInt(context.getContentResolver(), "airplane_mode_on", 0);
        return value != 0;
    }

    @Override
    public int disableHomeButton() {
        try {
            // The home-key methods ignore the manager's return value and report -1 only when the
            // call throws.
            SmartPosManager.getInstance().getHardwareManager().setHomeKeyEnabled(false);
        } catch (Exception e) {
            Logger2.debug("enableHomeButton service error", e);
            return -1;
        }
        return RESULT_OK;
    }

    @Override
    public int enableHomeButton() {
        try {
            SmartPosManager.getInstance().getHardwareManager().setHomeKeyEnabled(true);
        } catch (Exception e) {
            Logger2.debug("enableHomeButton service error", e);
            return -1;
        }
        return RESULT_OK;
    }

    @Override
    public int disableTaskButton() {
        boolean result = false;
        try {
            // The task, power and control-bar methods return 0 only when the manager returns true;
            // a false result and an exception both give -1.
            result = SmartPosManager.getInstance().getHardwareManager().setTaskKeyEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("enableTaskButton service error");
        }
        if (result) {
            return RESULT_OK;
        }
        return -1;
    }

    @Override
    public int enableTaskButton() {
        boolean result = false;
        try {
            result = SmartPosManager.getInstance().getHardwareManager().setTaskKeyEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("enableTaskButton service error");
        }
        if (result) {
            return RESULT_OK;
        }
        return -1;
    }

    @Override
    public int disablePowerButton() {
        boolean result = false;
        try {
            result = SmartPosManager.getInstance().getHardwareManager().setPowerKeyEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("enablePowerButton service error");
        }
        if (result) {
            return RESULT_OK;
        }
        return -1;
    }

    @Override
    public int enablePowerButton() {
        boolean result = false;
        try {
            result = SmartPosManager.getInstance().getHardwareManager().setPowerKeyEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("enablePowerButton service error");
        }
        if (result) {
            return RESULT_OK;
        }
        return -1;
    }

    @Override
    public int enableControlBar() {
        boolean result = false;
        try {
            // The manager takes a disabled flag, so enabling the control bar passes false and
            // disabling it passes true.
            result = SmartPosManager.getInstance().getHardwareManager().setControlBarDisabled(false);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("enableControlBar service error");
        }
        if (result) {
            return RESULT_OK;
        }
        return -1;
    }

    @Override
    public int disableControlBar() {
        boolean result = false;
        try {
            result = SmartPosManager.getInstance().getHardwareManager().setControlBarDisabled(true);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("disableControlBar service error");
        }
        if (result) {
            return RESULT_OK;
        }
        return -1;
    }

    @Override
    public int executeGeneralMethod(int cmd, byte[] inParam, byte[] otherParam, byte[] outParam) {
        Logger2.debug("executeGeneralMethod cmd = {}", new Object[]{Integer.valueOf(cmd)});
        // Only inParam and otherParam are hex-logged before the call. outParam goes to
        // exchangeData unlogged, and exchangeData's return value comes back unchanged.
        String inParamStr = HexConverter.toHex(inParam);
        Logger2.debug("executeGeneralMethod inParam = {}", new Object[]{inParamStr});
        String otherParamStr = HexConverter.toHex(otherParam);
        Logger2.debug("executeGeneralMethod otherParam = {}", new Object[]{otherParamStr});
        return SmartPosManager.getInstance().exchangeData(cmd, inParam, otherParam, outParam);
    }

    @Override
    public void setBeepMode(BeepMode mode, int value) {
        Logger2.debug("BeepMode:{} volume:{}", new Object[]{mode, Integer.valueOf(value)});
        try {
            // The mode is sent to Ddi as 0 with volume 0 for system default and as 1 with the
            // caller's value for custom. Anything else, including a null mode, is sent as 2 with
            // volume 0.
            if (mode == BeepMode.BEEP_MODE_SYSTEM_DEFAULT) {
                Ddi.ddi_write_custom_beep_volum(0, 0);
            } else if (mode == BeepMode.BEEP_MODE_CUSTOM) {
                Ddi.ddi_write_custom_beep_volum(1, value);
            } else {
                Ddi.ddi_write_custom_beep_volum(2, 0);
            }
        } catch (Throwable e) {
            // Catching Throwable also swallows Errors from the native call, so the method never
            // throws and reports no status.
            e.printStackTrace();
        }
    }

    @Override
    public void showNavigationBar() {
        Logger2.debug("---showNavigationBar---", new Object[0]);
        Intent intent = new Intent();
        // The bar is shown and hidden through broadcasts of custom actions; when context is null
        // nothing is sent and only an error is logged.
        intent.setAction("android.intent.action.display_navigationbar");
        if (context != null) {
            context.sendBroadcast(intent);
        } else {
            Logger2.error("Context is null");
        }
    }

    @Override
    public void hideNavigationBar() {
        Logger2.debug("---hideNavigationBar---", new Object[0]);
        Intent intent = new Intent();
        intent.setAction("android.intent.action.hide_navigationbar");
        // The hide broadcast also carries the integer extra disable_slide_out_navbar set to 1.
        intent.putExtra("disable_slide_out_navbar", 1);
        if (context != null) {
            context.sendBroadcast(intent);
        } else {
            Logger2.error("Context is null");
        }
    }

    @Override
    public void setNetworkStatusListener(final ResultCallback callback) {
        // A null callback registers nothing.
        if (callback != null) {
            try {
                SmartPosManager.getInstance().getSystemManager()
                        .setNetworkStatusListener(new NetworkStatusListener.Stub() {
                            @Override
                            public void onData(Map netStatus) {
                                // Null status maps from onData and onComplete are dropped, while
                                // onError is always forwarded with its code and reason.
                                if (netStatus != null) {
                                    callback.onData(netStatus);
                                }

                            }

                            @Override
                            public void onComplete(Map result) {
                                if (result != null) {
                                    callback.onComplete(result);
                                }

                            }

                            @Override
                            public void onError(int error, String reason) {
                                callback.onError(error, reason);
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                Logger2.error("setNetworkStatusListener error");
            }

        }
    }

    @Override
    public void switchMobileDataNetwork(int mobileDataSlot) {
        try {
            Logger2.debug("mobileDataSlot:{}{}", new Object[]{mobileDataSlot});
            // The slot number goes straight to the system manager; failures are only logged and no
            // status is returned.
            SmartPosManager.getInstance().getSystemManager().switchMobileDataSlot(mobileDataSlot);
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.error("switchMobileDataNetwork error");
        }

    }
}
