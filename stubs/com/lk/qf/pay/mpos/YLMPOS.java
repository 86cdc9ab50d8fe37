/*
 * Stand-in for the lk.qf partner SDK's reader interface (com.lk.qf.pay.mpos.YLMPOS), which is not
 * available: YlMposAdapter implements it for a partner app.
 */
package com.lk.qf.pay.mpos;

import com.lk.qf.pay.callback.*;

public interface YLMPOS {
    void setStatusListener(MPosStatusListener listener);

    int getConnectStatus();

    void connect(String bluetoothAddr, ConnectListener listener);

    void disconnect(DisconnectMPosListener listener);

    void getMPosInfo(GetMPosInfoListener listener);

    void getMPosElectricity(GetMPosElectricityListener listener);

    void getMPosDateTime(GetMPosDateTimeListener listener);

    void loadMainKey(int keyType, int keyAlgorithm, int keyIndex, String key, LoadMainKeyListener listener);

    void loadWorkKey(int keyType, int keyAlgorithm, int keyIndex, String key, LoadWorkKeyListener listener);

    void loadAWorkKey(int keyType, int keyAlgorithm, String key, LoadAWorkKeyListener listener);

    void loadAid(String[] hexAid, LoadAidListener listener);

    void loadCapk(String[] hexCapk, LoadCapkListener listener);

    void getCardInfo(int timeoutSecond, byte mode, int allowEntryMode, int suggestSlot, int cardTypeLength, int accountTypeLength, GetCardInfoListener listener);

    void getPinblock(int timeoutSecond, int pinIsEncryption, int algorithm, int keyIndex, int pinLength, String pan, GetPinblockListener listener);

    void cancelOperate(CancelOperateListener listener);

    void des3Encrypt(int timeoutSecond, int mode, String plaintext, Des3EncryptListener listener);
}
