/*
 * Declares the platform's device-control operations: app install and removal, firmware, logo and
 * TMS updates, power, NTP, USB CDC, mobile data, airplane mode, hardware keys, navigation bar,
 * beep and a raw command channel. Install and uninstall report their outcome through an
 * OperationCallback. Network status arrives through a ResultCallback. Most other operations return
 * an int status or a boolean state.
 */
package com.dorvovan.oaf.apiv3.platform;

import com.dorvovan.oaf.apiv3.OperationCallback;
import com.dorvovan.oaf.apiv3.ResultCallback;

/**
 * 系统控制器
 */
public interface SystemController {

    /**
     * 安装应用
     */
    int installApp(String packagePath, OperationCallback listener);

    /**
     * 卸载应用
     */
    int uninstallApp(String packagePackage, OperationCallback listener);

    /**
     * 更新固件
     */
    int updateFirmware(String firmwareFilePath);

    /**
     * 更新logo
     */
    int updateBootLogo(String logoPath);

    /**
     * 更新tms
     */
    int updateTms(String tmsPath);


    int shutDownDevice();

    /**
     * 重启设备
     */
    int rebootDevice();


    /**
     * 设置ntp服务器地址
     */
    int setNtpServer(String serverAddress);


    /**
     * 打开usb cdc
     */
    int enableUsbCdc();

    /**
     * 关闭usb cdc
     */
    int disableUsbCdc();


    /**
     * usb cdc是否打开
     */
    boolean isUsbCdcEnabled();

    int enableMobileData();

    int disableMobileData();

    int enableDataRoaming();

    int disableDataRoaming();

    int enableAirplaneMode();

    int disableAirplaneMode();

    boolean isAirplaneModeOn();

    int disableHomeButton();

    int enableHomeButton();

    int disableTaskButton();

    int enableTaskButton();

    int disablePowerButton();

    int enablePowerButton();

    int enableControlBar();

    int disableControlBar();


    /**
     * Sends a command code with input, extra and output byte buffers to the device and returns an
     * int status.
     */
    int executeGeneralMethod(int cmd, byte[] inParam, byte[] otherParam, byte[] outParam);


    /**
     * value is the volume that goes with the chosen mode.
     */
    void setBeepMode(BeepMode mode, int value);

    void showNavigationBar();

    void hideNavigationBar();

    void setNetworkStatusListener(ResultCallback callback);

    void switchMobileDataNetwork(int mobileDataSlot);
}
