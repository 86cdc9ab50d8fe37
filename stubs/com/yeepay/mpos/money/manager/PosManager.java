/*
 * Stand-in for the yeepay money partner SDK's interface (com.yeepay.mpos.money.manager.PosManager),
 * which is not available: the MF reader SDK's manager/BluetoothPosManager implements it for a
 * partner app.
 */
package com.yeepay.mpos.money.manager;

public interface PosManager {
    void setListener(PosManagerListener listener);

    void startScan(String[] characteristic, long timeout);

    void stopScan();

    void connectDevice(String devAddress, long timeout);

    void disconnectDevice();

    boolean isConnected();

    void getDeviceInfo();

    void getBatteryLevel();

    void startCardRead(int transType, String amt, int maxWaitTime, String tranLogNo);

    void cancelCardRead();

    void updateMainKey(int type, String mainKey);

    void updateWorkingKey(String macKey, String trackKey, String pinKey);

    void getPinBlock(int encryType, int maxNum);

    void calcMac(String data);

    void getEncryptionData();

    void getQrCode(String data, int num);

    void backToHome();
}
