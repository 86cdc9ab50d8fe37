/*
 * Stand-in for the cnepay partner interface library (com.cnepay.cnepayinterfacelib.IMposDevice),
 * which is not available: Mf60DeviceImpl and DeviceCardOps implement, fill or call it for a
 * partner app.
 */
package com.cnepay.cnepayinterfacelib;

import android.content.Context;

public interface IMposDevice {
    void openBluetooth(Context context);

    void connect(String name, String macAddress, ConnectDeviceListener listener);

    void fetchDeviceInfo(FetchDevInfoListener listener);

    void updateWorkingKey(WorkKeyData workKeyData, UpdateWorkingKeyListener listener);

    void updateAid(String[] aids, UpdateICPublicKeyListener listener);

    void updateRid(String[] rids, UpdateICPublicKeyListener listener);

    void waitForCard(SwipeCardBean swipeCardBean, WaitCardListener listener);

    void readIcCard(ReadICListener listener);

    void readCipher(ReadCipherListener listener);

    void inputPin(InputPinBean inputPinBean, InputPinListener listener);

    void calculateMac(String data, CalculateMacListener listener);

    void onlineIcProcess(CallbackPBOCData callbackPBOCData, OnLineICProcessListener listener);

    void displayLines(DisplayLineBean displayLineBean, DisplayLinesListener listener);

    void close(CloseDeviceListener listener);

    void stopPboc(PbocStopListener listener);

    void release();

    void setDeviceLoseListener(DeviceLoseListener listener);

    void stopDevice();

    void setLogEnabled(boolean enable);
}
