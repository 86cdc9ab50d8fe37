/*
 * Exposes a connected reader through MposDeviceApi and PinDeviceApi by forwarding most calls to
 * the static PinpadController. Each controller result becomes a boolean, byte array or null
 * depending on whether its error is NOERROR. Device parameters, including the transaction flow
 * number, are kept in a DeviceParamStore held by this instance rather than read from the reader.
 * The device name given at construction matters only for the MP checks. Keypad, scanner and
 * display are not provided and come back null.
 */
package com.mf.mpos.yeepay;

import android.util.Log;

import com.mf.mpos.pub.PosConstants;
import com.mf.mpos.pub.result.BaseResult;
import com.mf.mpos.pub.result.KeyLoadResult;
import com.mf.mpos.pub.result.DateTimeResult;
import com.dorvafen.message.CommandBuilder;
import com.dorvafen.message.CommandResponse;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import posapi.CardReaderApi;
import posapi.DeviceParamKey;
import posapi.Display;
import posapi.KeyKind;
import posapi.MposDeviceApi;
import posapi.PinDeviceApi;
import posapi.Scanner;
import posapi.SecureKeypad;

public class MposDevice implements MposDeviceApi, PinDeviceApi {
    private static String LOG_TAG = "MposDevicemf";

    /**
     * All parameter methods delegate here; nextFlowNo also reads and writes its flow number
     * through it.
     */
    private DeviceParamStore paramStore = new DeviceParamStore();
    /**
     * Checked for the "MP" prefix; MposDriver passes an empty string for BLE connections and for
     * Bluetooth devices without a known name.
     */
    private String deviceName;

    public MposDevice(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public void setParam(DeviceParamKey paramKey, String value) {
        paramStore.setParam(paramKey, value);
    }

    @Override
    public void setParams(Map<DeviceParamKey, String> params) {
        paramStore.setParams(params);
    }

    @Override
    public String getParam(DeviceParamKey paramKey) {
        return paramStore.getParam(paramKey);
    }

    @Override
    public Map<DeviceParamKey, String> getParams(List<DeviceParamKey> paramKeys) {
        return paramStore.getParams(paramKeys);
    }

    @Override
    public boolean addMacKey(byte[] bytes) {
        // True only when the controller reports NOERROR; the result's other fields are not
        // consulted.
        return com.mf.mpos.pub.PinpadController.updateAid(PosConstants.AidOperation.ADD, bytes).error
                .equals(PosConstants.CommError.NOERROR);
    }

    @Override
    public boolean addPinKey(byte[] bytes, byte[] bytes2) {
        return com.mf.mpos.pub.PinpadController.updateRid(PosConstants.RidOperation.ADD, bytes2).error
                .equals(PosConstants.CommError.NOERROR);
    }

    @Override
    public SecureKeypad getSecureKeypad() {
        // Callers get null here, as with getScanner and getDisplay, and must handle it.
        return null;
    }

    @Override
    public CardReaderApi newCardReader() {
        // Each call creates a new CardReader with its own amount and transaction type defaults.
        return new CardReader();
    }

    @Override
    public Scanner getScanner() {
        return null;
    }

    @Override
    public Display getDisplay() {
        return null;
    }

    @Override
    public boolean isMpBluetooth() {
        // BLE connections are never MP; otherwise the name prefix decides, so a Bluetooth device
        // named "MP46" yields true and one named "" yields false.
        if (com.mf.mpos.pub.PinpadController.getConnectInfo() == PosConstants.CommType.BLE) {
            return false;
        } else {
            if (deviceName.startsWith("MP")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isMpDevice() {
        // Same test as isMpBluetooth, so both methods always return the same value.
        if (com.mf.mpos.pub.PinpadController.getConnectInfo() == PosConstants.CommType.BLE) {
            return false;
        } else {
            if (deviceName.startsWith("MP")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isCustomKeyboard() {
        return false;
    }

    @Override
    public boolean isReady() {
        return com.mf.mpos.pub.PinpadController.checkConnection();
    }

    @Override
    public byte[] encryptData(byte[] bytes) {
        // Returns the mac field directly with no error check, computed over the whole input array.
        return com.mf.mpos.pub.PinpadController.calcMac(PosConstants.MacAlgorithm.EBC, bytes, bytes.length).mac;
    }

    @Override
    public boolean clearMacKeys() {
        return com.mf.mpos.pub.PinpadController.updateAid(PosConstants.AidOperation.CLEAR, null).error
                .equals(PosConstants.CommError.NOERROR);
    }

    @Override
    public boolean clearPinKeys(byte[] bytes) {
        return com.mf.mpos.pub.PinpadController.updateRid(PosConstants.RidOperation.CLEAR, null).error
                .equals(PosConstants.CommError.NOERROR);
    }

    @Override
    public byte[] decryptKey(byte[] encryptedKeyPart) {
        // The input must hold at least 8 bytes or arraycopy throws; randomNum stays zero-filled.
        byte[] firstPart = new byte[8];
        byte[] secondPart = new byte[8];
        byte[] randomNum = new byte[4];
        System.arraycopy(encryptedKeyPart, 0, firstPart, 0, 8);
        System.arraycopy(encryptedKeyPart, 0, secondPart, 0, 8);
        KeyLoadResult aes = com.mf.mpos.pub.PinpadController.sendCryptoCommand(PosConstants.KeyClass.MAIN,
                PosConstants.KeyIndex.INDEX0, PosConstants.KeyScheme.DOUBLE, firstPart, secondPart, randomNum);
        // The decrypted data is returned only on NOERROR; any error gives null.
        if (aes.error.equals(PosConstants.CommError.NOERROR)) {

            return aes.data;
        } else {
            return null;
        }
    }

    @Override
    public boolean verifyKey(byte[] plain, byte[] checkCode) {
        byte[] firstPart = new byte[8];
        byte[] secondPart = new byte[8];
        // plain must hold at least 16 bytes: bytes 0–7 and 8–15 become the two halves of a
        // double-length key loaded at index 0.
        System.arraycopy(plain, 0, firstPart, 0, 8);
        System.arraycopy(plain, 8, secondPart, 0, 8);
        KeyLoadResult wmk = com.mf.mpos.pub.PinpadController.loadMainKey(PosConstants.MainKeyLevel.KEK,
                PosConstants.KeyIndex.INDEX0, PosConstants.MainKeyFormat.DOUBLE, firstPart, secondPart, checkCode);

        // Both transport success and the device's own success flag are needed for true.
        if (wmk.error.equals(PosConstants.CommError.NOERROR)) {
            return wmk.success;
        } else {
            return false;
        }
    }

    @Override
    public boolean computeMac(KeyKind type, byte[] plainText, byte[] checkCode) {
        // KeyKind.MAC_KEY selects type 2; every other kind maps to type 1.
        int pinKeyType = 1;
        if (type == KeyKind.MAC_KEY) {
            pinKeyType = 2;
        }
        // Returns the load result's success flag without checking its error field.
        return com.mf.mpos.pub.PinpadController.loadKey(PosConstants.KeyIndex.INDEX0,
                PosConstants.MacMode.SIGNALE, (byte) pinKeyType, plainText, plainText, checkCode).success;
    }

    @Override
    public void setDeviceDate(Date newDate) {
        // Formats the date as a 14-digit local-time string.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        BaseResult ret = com.mf.mpos.pub.PinpadController.setDateTime(dateFormat.format(newDate), 5000);
        if (!ret.error.equals(PosConstants.CommError.NOERROR)) {
            // A failure is only logged; the caller cannot tell that the date was not set.
            Log.w(LOG_TAG, "setDeviceDate =" + ret.error.name());
        }
    }

    @Override
    public Date getDeviceDate() {
        DateTimeResult result = com.mf.mpos.pub.PinpadController.readDateTime();
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            // Returns null if the device's text does not match the 14-digit pattern.
            return dateFormat.parse(result.dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String getSerialNumber() {
        // Decoded with the platform default charset.
        return new String(com.mf.mpos.pub.PinpadController.readSerialNumber().serialNumber);
    }

    @Override
    public int nextFlowNo() {
        // Increments the stored number and wraps only at exactly 999999: "41" gives 42, "999998"
        // gives 0, "1234567" gives 1234568. If the stored value is missing or not a number,
        // parsing throws, nothing is stored and 0 is returned.
        int flowNo = 0;
        DeviceParamKey deviceParamKey = DeviceParamKey.DeviceParamFlowNo;
        String sFlowNo = paramStore.getParam(deviceParamKey);
        try {
            flowNo = Integer.parseInt(sFlowNo);
            flowNo += 1;
            if(flowNo == 999999){
                flowNo =0;
            }
            paramStore.setParam(deviceParamKey,String.valueOf(flowNo));
        } catch (Exception e) {
            // 出错时返回当前已得到的流水号
        }
        return flowNo;
    }

    /** 发送自定义命令，成功时返回应答数据 */
    @Override
    public byte[] runCommand(byte[] cmd, byte[] params) {
        // cmd and params are appended raw, in that order, after the builder's fixed header value.
        CommandBuilder builder = new CommandBuilder(6693);
        builder.appendRaw(cmd);
        builder.appendRaw(params);
        CommandResponse response = com.dorvafen.message.MessageComm.sendAndRecv(builder);
        // Any communication error gives null instead of response data.
        if (response.getError() == PosConstants.CommError.NOERROR) {
            return response.readBytes(8);
        }
        return null;
    }

    /**
     * Does nothing, so MposDriver's release call on a replaced device closes no connection.
     */
    @Override
    public void release() {
    }

    @Override
    public void resetDevice() {

        // Disconnects first, then destroys the controller.
        com.mf.mpos.pub.PinpadController.disconnectPos();
        com.mf.mpos.pub.PinpadController.destroy();
    }
}
