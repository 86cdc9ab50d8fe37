/*
 * Stand-in for the zfzf partner SDK's interface (com.zfzf.depend.PosManager), which is not available: the
 * MF reader SDK's device/BluetoothPosManager implements it for a partner app.
 */
package com.zfzf.depend;

import com.zfzf.depend.entity.CardReadEntity;
import com.zfzf.depend.entity.EMVOnlineData;
import com.zfzf.depend.entity.InputInfoEntity;

public interface PosManager {
    void searchDevices(int timeout);

    void stopDiscovery();

    void connectDevice(String deviceAddress);

    boolean isDeviceConnected();

    void disconnectDevice();

    void getDeviceInfo();

    void getTransportSessionKey(String exponent);

    void updateMasterKey(String masterKey);

    void updateWorkingKey(String workingKey);

    void addAid(String aid);

    void addRid(String rid);

    void getCardNumber(int timeout);

    void getDeviceBattery();

    void notifyQRCodeResult(int result, String condition);

    void readCard(CardReadEntity cardRead);

    void readInput(InputInfoEntity input);

    void writeBackICCard(EMVOnlineData emvOnlineData);

    void cancelReadCard();

    void calcMac(String macData);

    void updateFirmware(String filePath);

    void generateQRCode(int dplyPosition, String text);

    void setTransactionInfo(String terminal);

    void getTransactionInfo();
}
