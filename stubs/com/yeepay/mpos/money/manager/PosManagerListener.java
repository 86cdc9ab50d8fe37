/*
 * Stand-in for the yeepay money partner SDK's callback interface
 * (com.yeepay.mpos.money.manager.PosManagerListener), which is not available: the MF reader SDK's
 * manager/BluetoothPosManager reports to it.
 */
package com.yeepay.mpos.money.manager;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.Map;

public interface PosManagerListener {
    void onDeviceListRefresh(List<BluetoothDevice> devices);

    void onDeviceConnected();

    void onDeviceConnectedFailed();

    void onDeviceDisconnected();

    void onReturnDeviceInfo(Map<String, String> deviceInfo);

    void onBatteryElectricity(String batteryState);

    void onWaitingForCardSwipe();

    void onDetectedCard(int cardType);

    void onReturnCardInfo(Map<String, String> cardInfo);

    void onNeedInsertICCard();

    void onEncryptPin(String pinBlock);

    void onPinMac(String mac, String macRandom);

    void onEncryptionData(String terminalType, String snNumber, String randomFactor,
            String encryptionResult, String appVersion);

    void onDevQrcode(boolean shown);

    void onBackMposHome(boolean back);

    void onPBOCSecondResult(String result);

    void onUpdateMasterKey(boolean success);

    void onUpdateWorkingKey(boolean success);

    void onPressCancelKey();

    void onTimeout();

    void onError(int errorCode);
}
