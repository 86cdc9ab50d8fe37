/*
 * Stand-in for the elink partner SDK's reader interface (com.elink.sdk.YLBasePos), which is not
 * available: BluetoothPos implements it for a partner app.
 */
package com.elink.sdk;

import android.content.Context;
import com.elink.sdk.callback.*;
import com.elink.sdk.entity.*;
import com.elink.sdk.enums.YLLogState;

/**
 * Declares the reader operations, most of which answer through a listener or callback: device
 * search and opening, device queries, key loading, card and PIN input, EMV parameter loading, MAC
 * and firmware update.
 */
public interface YLBasePos {
    YLBasePos init(Context context);

    void setLogState(YLLogState state);

    void startSearchDevice(DeviceSearchListener searchListener, long timeOut);

    void stopSearchDevice();

    void openDevice(YLDeviceBaseInfo deviceInfo, OpenDeviceListener listener);

    void closeDevice();

    boolean isOpen();

    void getDateTime(GetDateTimeListener listener);

    void getDeviceElectricity(GetDeviceElectricityListener listener);

    void getDeviceInfo(GetDeviceInfoListener listener);

    void getBatchSerialSn(GetBatchSerialSnListener listener);

    void setBatchSerialSn(YLBatchSerialSn batchSerialSn, SetBatchSerialSnListener listener);

    void cancelCommand(CancelCMDListener listener);

    String getVersion();

    void queryMasterKey(QueryMKeyListener listener);

    void loadMainKey(String key, LoadMainKeyListener listener);

    void loadWorkKey(YLKeyData keyData, LoadWorkKeyListener listener);

    void waitingCard(YLSwipCardInfo swipCardInfo, WaitingCardListener listener);

    void inputPin(YLInputPin inputPin, InputPinListener listener);

    void addAid(String aid, AddAidListener listener);

    void addPubKey(String key, AddPubKeyListener listener);

    void clearAids(ClearAidsListener listener);

    void clearPubKeys(ClearPubKeysListener listener);

    void stopPboc(StopPBOCListener listener);

    void calcMac(String data, CalcMacListener listener);

    void enterFirmwareUpdateMode(EnterFirmwareUpdateModeListener listener);

    void downloadFirmware(String file, DownloadCallback callback);
}
