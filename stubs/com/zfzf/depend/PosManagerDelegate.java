/*
 * Stand-in for the zfzf partner SDK's callback interface (com.zfzf.depend.PosManagerDelegate), which is not available: the
 * MF reader SDK's device/BluetoothPosManager reports to it for a partner app.
 */
package com.zfzf.depend;

import android.bluetooth.BluetoothDevice;

import com.zfzf.depend.entity.CardInfoEntity;
import com.zfzf.depend.entity.DeviceInfoEntity;

public interface PosManagerDelegate {
    void onScannerResult(BluetoothDevice device);

    void onDeviceConnected();

    void onDeviceDisConnected();

    void onReceiveErrorCode(int code, String message);

    void onGetDeviceInfo(DeviceInfoEntity deviceInfo);

    void onGetTransportSessionKey(String sessionKey);

    void onUpdateMasterKeySuccess();

    void onUpdateWorkingKeySuccess();

    void onAddAidSuccess();

    void onAddRidSuccess();

    void onGetCardNumber(String cardNumber);

    void onGetDeviceBattery(boolean sufficient);

    void onGetReadCardInfo(CardInfoEntity cardInfo);

    void onGetReadInputInfo(String input);

    void onGetICCardWriteback(boolean success);

    void onCancelReadCard();

    void onGetCalcMacResult(String mac);

    void onUpdateFirmwareProcess(float rate);

    void onUpdateFirmwareSuccess();

    void onGenerateQRCodeSuccess();

    void onSetTransactionInfoSuccess();

    void onGetTransactionInfoSuccess(String info);
}
