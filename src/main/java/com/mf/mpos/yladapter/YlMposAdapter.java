/*
 * Adapts the YLMPOS interface onto the static PinpadController API over a Bluetooth link. Callers
 * share one instance from getInstance, and its constructor initialises PinpadController for
 * Bluetooth. Each method with a body makes a PinpadController call and checks its result or
 * CommError. It then reports through the given listener before returning, with either converted
 * data or a numeric error code and message. getCardInfo also keeps its last successful result in
 * lastSwipeResult.
 */
package com.mf.mpos.yladapter;

import android.content.Context;

import com.lk.qf.pay.callback.CancelOperateListener;
import com.lk.qf.pay.callback.ConnectListener;
import com.lk.qf.pay.callback.Des3EncryptListener;
import com.lk.qf.pay.callback.DisconnectMPosListener;
import com.lk.qf.pay.callback.GetCardInfoListener;
import com.lk.qf.pay.callback.GetMPosDateTimeListener;
import com.lk.qf.pay.callback.GetMPosElectricityListener;
import com.lk.qf.pay.callback.GetMPosInfoListener;
import com.lk.qf.pay.callback.GetPinblockListener;
import com.lk.qf.pay.callback.LoadAWorkKeyListener;
import com.lk.qf.pay.callback.LoadAidListener;
import com.lk.qf.pay.callback.LoadCapkListener;
import com.lk.qf.pay.callback.LoadMainKeyListener;
import com.lk.qf.pay.callback.LoadWorkKeyListener;
import com.lk.qf.pay.callback.MPosStatusListener;
import com.lk.qf.pay.mpos.YLMPOS;
import com.lk.qf.pay.standard.CardInfo;
import com.lk.qf.pay.standard.MPosInfo;
import com.mf.mpos.async.LongTaskRunner;
import com.mf.mpos.pub.PinpadController;
import com.mf.mpos.pub.PosConstants;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.DateTimeResult;
import com.mf.mpos.pub.result.PinResult;
import com.mf.mpos.pub.result.SwipeResult;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.util.HexUtil;

/**
 * 蓝牙pos操作适配器
 */
public class YlMposAdapter implements YLMPOS {
    Context context;
    public static YlMposAdapter instance;
    LongTaskRunner taskRunner;

    /**
     * Creates the shared instance lazily on the first call. Later calls return that same instance
     * and ignore their Context argument.
     */
    public static YlMposAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new YlMposAdapter(context);
        }
        return instance;
    }

    public YlMposAdapter(Context context) {
        // Keeps the application context rather than the caller's, so a long-lived shared adapter
        // does not hold on to an Activity.
        this.context = context.getApplicationContext();
        PinpadController.init(this.context, PosConstants.CommType.BLUETOOTH, 20);
    }


    @Override
    public void setStatusListener(MPosStatusListener listener) {

    }

    @Override
    public int getConnectStatus() {
        // Maps the boolean link check to 0 when connected and 1 otherwise.
        if (PinpadController.checkConnection()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void connect(String bluetoothAddr, ConnectListener listener) {
        // Only the connected flag of the connectPos result is checked, and a failed connection is
        // reported as 1001.
        if (PinpadController.connectPos(bluetoothAddr).connected) {
            listener.onSuccess();
        } else {
            listener.onError(1001, "Bluetooth connection error");
        }
    }

    @Override
    public void disconnect(DisconnectMPosListener listener) {
        // Success is reported whatever disconnectPos does, because its outcome is not checked.
        PinpadController.disconnectPos();
        listener.onSuccess();
    }

    @Override
    public void getMPosInfo(GetMPosInfoListener listener) {
        TerminalInfoResult terminalInfo = PinpadController.readPosInfo();
        if (terminalInfo.error == PosConstants.CommError.NOERROR) {
            MPosInfo info = new MPosInfo();
            info.setSoftVer(terminalInfo.firmwareVersion);
            // Both the hardware and the client serial numbers come from the same terminal serial.
            // The model is a fixed string rather than a value read from the device.
            info.setHardSN(terminalInfo.serialNo);
            info.setClientSN(terminalInfo.serialNo);
            info.setProductModel("M60");
            listener.onSuccess(info);
        } else {
            listener.onError(2001, "Device information error");
        }
    }

    @Override
    public void getMPosElectricity(GetMPosElectricityListener listener) {
        // Battery level comes from the same full device-info read that getMPosInfo uses, so a
        // communication error here is reported as 2009.
        TerminalInfoResult terminalInfo = PinpadController.readPosInfo();
        if (terminalInfo.error == PosConstants.CommError.NOERROR) {
            listener.onSuccess(terminalInfo.battery);
        } else {
            listener.onError(2009, "Battery error");
        }
    }

    @Override
    public void getMPosDateTime(GetMPosDateTimeListener listener) {
        // The date and time come from the readDateTime result.
        DateTimeResult result = PinpadController.readDateTime();
        if (result.error == PosConstants.CommError.NOERROR) {
            listener.onSuccess(result.dateTime);
        } else {
            listener.onError(2010, "Time error");
        }
    }

    @Override
    public void loadMainKey(int keyType, int keyAlgorithm, int keyIndex, String key, LoadMainKeyListener listener) {
    }

    @Override
    public void loadWorkKey(int keyType, int keyAlgorithm, int keyIndex, String key, LoadWorkKeyListener listener) {
    }

    @Override
    public void loadAWorkKey(int keyType, int keyAlgorithm, String key, LoadAWorkKeyListener listener) {
        // The hex key text is turned into bytes and loaded as a work key at key index 0 with
        // DOUBLEMAG MAC mode, passing the byte count along with the data.
        byte[] data = HexUtil.stringToBytes(key, key.length(), 0);
        if (PinpadController.loadWorkKey(PosConstants.KeyIndex.INDEX0, (PosConstants.MacMode.DOUBLEMAG), data, data.length).error == PosConstants.CommError.NOERROR) {
            listener.onSuccess();
        } else {
            listener.onError(2011, "Incorrect work key");
        }
    }

    @Override
    public void loadAid(String[] hexAid, LoadAidListener listener) {

    }

    @Override
    public void loadCapk(String[] hexCapk, LoadCapkListener listener) {

    }

    @Override
    public void getCardInfo(int timeoutSecond, byte mode, int allowEntryMode, int suggestSlot, int cardTypeLength, int accountTypeLength, GetCardInfoListener listener) {
        ReadCardParam param = new ReadCardParam();
        param.setAmount(cardTypeLength);
        byte cardType = 0;
        // Only the low byte of allowEntryMode is examined. Its bits are remapped to the device's
        // card-type bits: 4 becomes 1, 2 becomes 2 and 1 becomes 4. For example, allowEntryMode 6
        // yields cardType 1 + 2 = 3, and allowEntryMode 1 yields 4.
        byte md = (byte) allowEntryMode;
        if ((md & 4) != 0) {
            cardType = 1;
        }
        if ((md & 2) != 0) {
            cardType += 2;
        }
        if ((md & 1) != 0) {
            cardType += 4;
        }
        param.setCardType(cardType);
        param.setOption1((byte) 0);
        // suggestSlot 1 selects a sale and 2 a balance query. Any other value leaves the function
        // and display name unset on the parameter.
        if (suggestSlot == 1) {
            param.setFunction(PosConstants.FunctionType.FUNC_SALE);
            param.setDisplayName("Consume");
        } else if (suggestSlot == 2) {
            param.setFunction(PosConstants.FunctionType.FUNC_BALANCE);
            param.setDisplayName("Balance");
        }
        param.setCardTimeout((byte) accountTypeLength);
        SwipeResult result = PinpadController.processTransaction(param);
        if (result.isSuccess()) {
            CardInfo info = new CardInfo();
            info.setCardNo(result.pan);
            info.setTrack2(result.track2);
            info.setTrack3(result.track3);
            info.setIcData(result.icData);
            info.setCardExp(result.expDate);
            // The serial number is prefixed with a zero, so a value that prints as 1 is reported
            // as 01.
            info.setPanSerial("0" + result.panSerialNo);
            // Device card types 1, 2 and 3 are shifted down to 0, 1 and 2 for the listener. Any
            // other value leaves the card type unset.
            if (result.cardType == 1) {
                info.setCardType(0);
            } else if (result.cardType == 2) {
                info.setCardType(1);
            } else if (result.cardType == 3) {
                info.setCardType(2);
            }
            lastSwipeResult = result;
            listener.onSuccess(info);
        } else {
            // A failed read with no communication error and cardType 0 counts as a user cancel.
            // The return stops it from also being reported as a swipe error.
            if (result.error == PosConstants.CommError.NOERROR) {
                //用户取消
                if (result.cardType == 0) {
                    listener.onError(1, "User Cancel");
                    return;
                }
                listener.onError(2005, "Swipe error");
            } else if (result.error == PosConstants.CommError.CANCEL) {
                //用户取消
                listener.onError(1, "User Cancel");
            } else {
                //其他刷卡错误
                listener.onError(2005, "Swipe error");
            }
        }
    }

    /**
     * Holds the most recent successful SwipeResult from getCardInfo. It starts as null, and a
     * failed read leaves the previous value in place.
     */
    SwipeResult lastSwipeResult = null;

    @Override
    public void getPinblock(int timeoutSecond, int pinIsEncryption, int algorithm, int keyIndex, int pinLength, String pan, GetPinblockListener listener) {
        // keyIndex and pinIsEncryption are narrowed to bytes for inputPin, so only their low eight
        // bits reach the device.
        PinResult result = PinpadController.inputPin((byte) keyIndex, (byte) pinIsEncryption, pan);
        if (result.error == PosConstants.CommError.NOERROR) {
            // With no communication error, any result code other than OK is treated as the user
            // cancelling. It is reported with code 1, the same as a CANCEL error.
            if(result.resultCode == PosConstants.ResultCode.OK){
                listener.onSuccess(HexUtil.toHexString(result.pinBlock));
            }else{
                listener.onError(1, "User Cancel");
            }
        } else if (result.error == PosConstants.CommError.CANCEL) {
            listener.onError(1, "User Cancel");
        } else {
            listener.onError(2006, "Input error");
        }
    }

    @Override
    public void cancelOperate(CancelOperateListener listener) {
        // The pending exchange is cancelled first, and device readiness is checked afterwards. The
        // listener is told of success whatever either call returns.
        PinpadController.cancelComm();
        PinpadController.checkDeviceReady();
        listener.onSuccess();
    }

    @Override
    public void des3Encrypt(int timeoutSecond, int mode, String plaintext, Des3EncryptListener listener) {

    }
}
