/*
 * Opens reader connections and hands back an MposDevice through a ConnectCallback. connectBle and
 * connectBluetooth each reinitialize the static PinpadController for their transport, connect,
 * release any previous device, then report success or failure to the callback they were given.
 * That callback is also stored so the controller-wide listener installed by the constructor can
 * forward unplug events to it. demoConnect makes a Bluetooth connection with a callback that also
 * carries a sample card listener and parameter load and store helpers; its logs mask the account
 * number and show only data lengths.
 */
package com.mf.mpos.yeepay;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mf.mpos.pub.PosConstants;
import com.mf.mpos.util.HexUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import posapi.CardInfo;
import posapi.ConnectCallback;
import posapi.DeviceParamKey;
import posapi.DriverApi;
import posapi.MposDeviceApi;
import posapi.ReadListener;

public class MposDriver implements DriverApi {
    private static String LOG_TAG = "MposDrivermf";
    /**
     * Passed to PinpadController.init on every connect.
     */
    private Context context;
    private Handler handler = null;
    /**
     * Latest connected device, or null before the first successful connect; a failed connect keeps
     * the previous one.
     */
    private MposDeviceApi device = null;
    /**
     * Set by each connect call before connecting, so unplug events go to whichever caller
     * connected last.
     */
    private ConnectCallback connectCallback;

    public MposDriver(Context context) {
        this.context = context;
        isSupported();
        // deviceListener is a static field on PinpadController, so every new MposDriver replaces
        // the listener set by an earlier one.
        com.mf.mpos.pub.PinpadController.deviceListener = new com.mf.mpos.pub.PinpadController.DeviceListener() {

            @Override
            public void onPlugin(String path) {

            }

            @Override
            public void onPlugout(String path) {
                // Plug-in events are ignored; only unplugging is forwarded, as onClosed.
                connectCallback.onClosed();
            }
        };

    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void connectBle(ConnectCallback connectCallback) {
        // Reinitializes the controller for BLE before each attempt; connectPos gets an empty
        // address and the device gets an empty name, and MposDevice treats BLE as non-MP anyway.
        com.mf.mpos.pub.PinpadController.init(context, PosConstants.CommType.BLE, 0);
        this.connectCallback = connectCallback;
        if (com.mf.mpos.pub.PinpadController.connectPos("").connected) {
            // The old device is released only after the new connection succeeds, just before it is
            // replaced.
            if (device != null) {
                device.release();
            }
            this.device = new MposDevice("");
            connectCallback.onDeviceConnected(device);
        } else {
            connectCallback.onConnectFailed("Connection failed");
        }
    }

    @Override
    public MposDeviceApi getDevice() {
        // Null until a connect succeeds.
        return device;
    }

    @Override
    public void connectBluetooth(String address, ConnectCallback connectCallback) {
        com.mf.mpos.pub.PinpadController.init(context, PosConstants.CommType.BLUETOOTH, 0);
        this.connectCallback = connectCallback;
        if (com.mf.mpos.pub.PinpadController.connectPos(address).connected) {
            if (device != null) {
                device.release();
            }
            // The name is looked up only after connecting; getName can return null when the name
            // is unknown, so an empty string is used, which makes the MP checks false.
            BluetoothDevice btd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            String btName = btd.getName();
            this.device = new MposDevice(btName != null ? btName : "");
            connectCallback.onDeviceConnected(device);
        } else {

            connectCallback.onConnectFailed("Connection failed");
        }
    }

    /** 日志中只显示卡号后四位 */
    private static String maskAccount(String account) {
        // Shows only the last four characters: "123456789" becomes "****6789", while "1234" and
        // null come back unchanged.
        if (account == null || account.length() <= 4) {
            return account;
        }
        return "****" + account.substring(account.length() - 4);
    }

    /** 日志中只显示数据长度 */
    private static String describeLength(byte[] data) {
        // A 16-byte array gives "16 bytes"; null gives "null".
        return data == null ? "null" : data.length + " bytes";
    }

    /**
     * Builds its own driver, which replaces the static device listener, and connects over
     * Bluetooth; connectBluetooth calls the callback before it returns.
     */
    public static void demoConnect(Context context) {
        MposDriver md = new MposDriver(context);
        md.connectBluetooth("02:00:00:00:00:01", new ConnectCallback() {
            @Override
            public void onDeviceConnected(MposDeviceApi device) {

            }

            // Kept as a field of the anonymous callback; on success it logs the IC flag, masked
            // account, data lengths and the IC fields of the CardInfo.
            ReadListener cardListener = new ReadListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onReadCardSuccess(CardInfo cardInfo) {
                    Log.v(LOG_TAG, "readCardSuccess");
                    Log.v(LOG_TAG, "isICCard:" + cardInfo.isIcCard());
                    Log.v(LOG_TAG, "getAccount:" + maskAccount(cardInfo.getAccount()));
                    Log.v(LOG_TAG, "getIcTag55Data:" + describeLength(cardInfo.getIcTag55Data()));
                    Log.v(LOG_TAG, "getTrack1Data:" + describeLength(cardInfo.getTrack1Data()));
                    Log.v(LOG_TAG, "getTrack2Data:" + describeLength(cardInfo.getTrack2Data()));
                    Log.v(LOG_TAG, "getTrack3Data:" + describeLength(cardInfo.getTrack3Data()));

                    // Byte fields such as the AID, ATC, TVR, TSI and TC are logged in hex, text
                    // fields as they are.
                    Log.v(LOG_TAG, "getIcAID:" + HexUtil.bytesToHex(cardInfo.getIcAid()));
                    Log.v(LOG_TAG, "getIcAPPNM:" + cardInfo.getIcAppName());


                    Log.v(LOG_TAG, "getAccount:" + maskAccount(cardInfo.getAccount()));
                    Log.v(LOG_TAG, "getIcAID:" + HexUtil.bytesToHex(cardInfo.getIcAid()));
                    Log.v(LOG_TAG, "getIcAPPLAB:" + cardInfo.getIcAppLabel());
                    Log.v(LOG_TAG, "getIcAPPNM:" + cardInfo.getIcAppName());
                    Log.v(LOG_TAG, "getIcATC:" + HexUtil.bytesToHex(cardInfo.getIcAtc()));
                    Log.v(LOG_TAG, "getIcCardExpDate:" + cardInfo.getIcCardExpDate());
                    Log.v(LOG_TAG, "getIcCardSeqNumber:" + cardInfo.getIcCardSeqNumber());
                    Log.v(LOG_TAG, "getIcTVR:" + HexUtil.bytesToHex(cardInfo.getIcTvr()));
                    Log.v(LOG_TAG, "getIcTSI:" + HexUtil.bytesToHex(cardInfo.getIcTsi()));
                    Log.v(LOG_TAG, "getIcTC:" + HexUtil.bytesToHex(cardInfo.getIcTc()));
                }

                @Override
                public void onPartialCard(CardInfo cardInfo) {

                }

                @Override
                public void onCardInserted(CardInfo cardInfo) {
                }

                @Override
                public void onFailure() {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onSwipeError() {

                }

                @Override
                public void onTimeout() {

                }
            };

            // Requests a fixed list of keys in one getParams call and logs each returned pair at
            // debug level; these values are logged unmasked.
            Map<DeviceParamKey, String> loadDeviceParams(MposDeviceApi device) {
                List<DeviceParamKey> list = new ArrayList<DeviceParamKey>();
                list.add(DeviceParamKey.DeviceParamTrmnlNo);
                list.add(DeviceParamKey.DeviceParamMerchNo);
                list.add(DeviceParamKey.DeviceParamBatchNo);
                list.add(DeviceParamKey.DeviceParamFlowNo);
                list.add(DeviceParamKey.DeviceParamSignFlag);
                list.add(DeviceParamKey.DeviceParamSettleFlag);
                list.add(DeviceParamKey.DeviceParamParamterVersion);
                list.add(DeviceParamKey.DeviceParamParamterTaskId);
                list.add(DeviceParamKey.DeviceParamSoftVersion);
                list.add(DeviceParamKey.DeviceParamSoftTaskId);
                list.add(DeviceParamKey.DeviceParamMerchNm);
                list.add(DeviceParamKey.DeviceParamDebitTotalAmount);
                list.add(DeviceParamKey.DeviceParamDebitTotalCount);
                list.add(DeviceParamKey.DeviceParamCreditTotalAmount);
                list.add(DeviceParamKey.DeviceParamCreditTotalCount);
                list.add(DeviceParamKey.DeviceParamSignedDate);
                list.add(DeviceParamKey.DeviceParamLastOrderPrintStatus);
                list.add(DeviceParamKey.DeviceParamMerchCode);
                list.add(DeviceParamKey.DeviceParamUpadteUrl);
                list.add(DeviceParamKey.DeviceParamUnconfirmRecord);
                list.add(DeviceParamKey.DeviceParamTmsFlag);
                list.add(DeviceParamKey.DeviceParamPosYear);
                list.add(DeviceParamKey.DeviceParamPosDate);
                list.add(DeviceParamKey.DeviceParamPosSN);
                Map<DeviceParamKey, String> map = device.getParams(list);


                // Iterates the returned map, so only keys the store actually returned are logged.
                for (Map.Entry<DeviceParamKey, String> entry : map.entrySet()
                ) {
                    Log.d(LOG_TAG, entry.getKey().name() + " : " + entry.getValue());
                }
                return map;
            }

            // Writes sample values into the caller's map, overwriting these keys if present, then
            // stores the whole map, so any other keys already in p are stored too.
            void setDeviceParams(MposDeviceApi device, Map<DeviceParamKey, String> p) {
                p.put(DeviceParamKey.DeviceParamTrmnlNo, "12345678");
                p.put(DeviceParamKey.DeviceParamMerchNo, "12345中文678");
                p.put(DeviceParamKey.DeviceParamBatchNo, "654321");
                // With this value stored, the next nextFlowNo call returns 1234568, since only
                // 999999 wraps.
                p.put(DeviceParamKey.DeviceParamFlowNo, "1234567");
                p.put(DeviceParamKey.DeviceParamSignFlag, "1");
                p.put(DeviceParamKey.DeviceParamSettleFlag, "2");
                p.put(DeviceParamKey.DeviceParamParamterVersion, "ParamterVersion");
                p.put(DeviceParamKey.DeviceParamParamterTaskId, "6666");
                p.put(DeviceParamKey.DeviceParamSoftVersion, "111");
                p.put(DeviceParamKey.DeviceParamSoftTaskId, "2222");
                p.put(DeviceParamKey.DeviceParamMerchNm, "60的方式的发送到发送到发送到分手费");
                p.put(DeviceParamKey.DeviceParamDebitTotalAmount, "11111");
                p.put(DeviceParamKey.DeviceParamDebitTotalCount, "22222");
                p.put(DeviceParamKey.DeviceParamCreditTotalAmount, "33333");
                p.put(DeviceParamKey.DeviceParamCreditTotalCount, "44444");
                p.put(DeviceParamKey.DeviceParamSignedDate, "20150302012014");
                p.put(DeviceParamKey.DeviceParamLastOrderPrintStatus, "3");
                p.put(DeviceParamKey.DeviceParamMerchCode, "01234567890");
                p.put(DeviceParamKey.DeviceParamUpadteUrl, "DeviceParamUpadteUrl");
                p.put(DeviceParamKey.DeviceParamUnconfirmRecord, "55555");
                p.put(DeviceParamKey.DeviceParamTmsFlag, "4");
                p.put(DeviceParamKey.DeviceParamPosYear, "2015");
                p.put(DeviceParamKey.DeviceParamPosDate, "20151126093121");
                p.put(DeviceParamKey.DeviceParamPosSN, "DeviceParamPosSN");

                // All values go to the device's parameter store in a single setParams call.
                device.setParams(p);
            }

            @Override
            public void onConnectFailed(String reason) {

            }

            @Override
            public void onClosed() {
                // Reached through the unplug listener installed in the constructor.
                Log.v(LOG_TAG, "MposDeviceEventListener closed");

            }
        });
    }

}
