package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtil;
import com.dorvovan.common.DataBuffer;
import com.dorvovan.common.Logger2;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.pincontrol.PinControl;
import com.dorvovan.oaf.apiv3.device.pinpad.KeyDatabaseSession;
import com.dorvovan.oaf.apiv3.device.pinpad.KeyRecord;
import java.util.Timer;
import layout.PinPadLayout;

class PinPadImpl implements PinPad {
    // 获取设备号
    @Override
    public String getSerialNumber() {return pinPadDeviceImpl.getSerialNumber();}

    @Override
    public boolean isInitialized() {
        // This reports the result of the device info call, not the initialized field set by
        // setLayout.
        if (pinPadDeviceImpl.getDeviceInfo() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public byte[] setLayout(PinPadLayout passwordPanel) {
        int ret;
        try {
            // An external key source uses no on-screen layout, so null is returned before any
            // native call.
            if (keySource == KeySource.EXTERNAL) {
                return null;
            }
            if (passwordPanel == null) {
                return null;
            }
            // 每个按键4个值：left, top, right, bottom；-1表示该位置无按键
            int[] keyRects = new int[60];
            keyRects[0] = passwordPanel.getKey1().left;
            keyRects[1] = passwordPanel.getKey1().top;
            keyRects[2] = passwordPanel.getKey1().right;
            keyRects[3] = passwordPanel.getKey1().bottom;
            keyRects[4] = passwordPanel.getKey2().left;
            keyRects[5] = passwordPanel.getKey2().top;
            keyRects[6] = passwordPanel.getKey2().right;
            keyRects[7] = passwordPanel.getKey2().bottom;
            keyRects[8] = passwordPanel.getKey3().left;
            keyRects[9] = passwordPanel.getKey3().top;
            keyRects[10] = passwordPanel.getKey3().right;
            keyRects[11] = passwordPanel.getKey3().bottom;
            keyRects[12] = passwordPanel.getKey4().left;
            keyRects[13] = passwordPanel.getKey4().top;
            keyRects[14] = passwordPanel.getKey4().right;
            keyRects[15] = passwordPanel.getKey4().bottom;
            keyRects[16] = passwordPanel.getKey5().left;
            keyRects[17] = passwordPanel.getKey5().top;
            keyRects[18] = passwordPanel.getKey5().right;
            keyRects[19] = passwordPanel.getKey5().bottom;
            keyRects[20] = passwordPanel.getKey6().left;
            keyRects[21] = passwordPanel.getKey6().top;
            keyRects[22] = passwordPanel.getKey6().right;
            keyRects[23] = passwordPanel.getKey6().bottom;
            keyRects[24] = passwordPanel.getKey7().left;
            keyRects[25] = passwordPanel.getKey7().top;
            keyRects[26] = passwordPanel.getKey7().right;
            keyRects[27] = passwordPanel.getKey7().bottom;
            keyRects[28] = passwordPanel.getKey8().left;
            keyRects[29] = passwordPanel.getKey8().top;
            keyRects[30] = passwordPanel.getKey8().right;
            keyRects[31] = passwordPanel.getKey8().bottom;
            keyRects[32] = passwordPanel.getKey9().left;
            keyRects[33] = passwordPanel.getKey9().top;
            keyRects[34] = passwordPanel.getKey9().right;
            keyRects[35] = passwordPanel.getKey9().bottom;
            keyRects[36] = passwordPanel.getKey0().left;
            keyRects[37] = passwordPanel.getKey0().top;
            keyRects[38] = passwordPanel.getKey0().right;
            keyRects[39] = passwordPanel.getKey0().bottom;
            keyRects[40] = passwordPanel.getCancelKey().left;
            keyRects[41] = passwordPanel.getCancelKey().top;
            keyRects[42] = passwordPanel.getCancelKey().right;
            keyRects[43] = passwordPanel.getCancelKey().bottom;
            keyRects[44] = -1;
            keyRects[45] = -1;
            keyRects[46] = -1;
            keyRects[47] = -1;
            keyRects[48] = passwordPanel.getClearKey().left;
            keyRects[49] = passwordPanel.getClearKey().top;
            keyRects[50] = passwordPanel.getClearKey().right;
            keyRects[51] = passwordPanel.getClearKey().bottom;
            keyRects[52] = -1;
            keyRects[53] = -1;
            keyRects[54] = -1;
            keyRects[55] = -1;
            keyRects[56] = passwordPanel.getConfirmKey().left;
            keyRects[57] = passwordPanel.getConfirmKey().top;
            keyRects[58] = passwordPanel.getConfirmKey().right;
            keyRects[59] = passwordPanel.getConfirmKey().bottom;
            ret = PinKeyboardNative.setKeyboardLayout(2, keyRects);
            if (ret != 0) {
                return null;
            }
            try {
                // Random mode is sent only when randomMode is set. If the native entry point is
                // missing, the error is logged and the layout already set still applies.
                RandomMode mode = randomMode;
                if (mode != null) {
                    switch (mode) {
                        case RANDOM:
                            PinKeyboardNative.setRandomMode(1);
                            break;
                        default:
                            PinKeyboardNative.setRandomMode(0);
                            break;
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                Logger2.info("ddi_pin_set_random_mode error: {}", e);
            }
            // On success the 10 bytes filled by getKeyValues are returned and initialized is set.
            // Any failure returns null and leaves initialized unchanged.
            byte[] keyValues = new byte[10];
            if (PinKeyboardNative.getKeyValues(keyValues) != 0) {
                return null;
            }
            initialized = true;
            return keyValues;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int pinPadDisplay(int lineIndex, int columnIndex, boolean reverse, byte[] data) {
        return pinPadDeviceImpl.pinPadDisplay(lineIndex,columnIndex,reverse,data);
    }
    /**
     * 加密算法
     */
    private EncryptAlgorithm algorithm = EncryptAlgorithm.DES;
    /**
     * 键值来源
     */
    private KeySource keySource;
    private PinControl pinControl = null;
    private PinPadKeyManager pinPadDeviceImpl;
    /**
     * 定时
     */
    private Timer timer;
    /**
     * 是否支持内挂密钥
     */
    private boolean innerKeyEnabled = false;
    /**
     * 初始化标识
     */
    private boolean initialized;
    /**
     * cipherMode sets the mode byte under tag 0x03, and iv is used only when that mode is CBC.
     */
    private PinBlockMode cipherMode = PinBlockMode.ECB;
    private byte[] iv;
    private RandomMode randomMode;
    private DataBuffer pinBuffer;

    /**
     * onError receives the final result code of PIN entry. 0 means success and leads on to the key
     * work.
     */
    interface InputCallback{
        void onError(int retCode);

        void onSendKey(byte key);
    }

    enum PinInputState {
        NORMAL,
        CONFIRM,
        CANCEL,
        CLEAR,
        TIMEOUT,
        ERROR
    }

    @Override
    public byte[] encryptAccountData(int keyIndex, AccountDataType dataType, byte[] data, int dataLength, AccountCipherMode mode, byte[] initVector) {
        // Only key indexes 0 to 19 with non-null data are accepted; any other call returns null.
        if (keyIndex >= 0 && keyIndex <= 19 && data != null) {
            byte[] result;
            int ret;
            try {
                // A dataLength larger than data.length is rejected. A negative dataLength makes
                // the array allocation below throw, and the catch turns that into null.
                if (data.length == 0 || data.length < dataLength || dataType == null || mode == null) {
                    return null;
                }
                if (!innerKeyEnabled) {
                    return null;
                }
                int flag;
                // Example flags: REQUEST with ECB gives 0, and any other type with a non-ECB mode
                // gives 17 (16 | 1).
                if (AccountDataType.REQUEST.equals(dataType)) {
                    flag = 0;
                } else {
                    flag = 16;
                }
                if (!AccountCipherMode.ECB.equals(mode)) {
                    flag |= 1;
                }
                // 索引10~19属于第二组密钥
                int keyGroup;
                // Example: keyIndex 13 becomes group 1, index 3.
                if (keyIndex < 10) {
                    keyGroup = 0;
                } else {
                    keyGroup = 1;
                    keyIndex -= 10;
                }
                result = new byte[dataLength];
                // 数据补齐到8字节的整数倍
                int paddedLength = (dataLength + 7) / 8 * 8;
                byte[] padded = new byte[paddedLength];
                System.arraycopy(data, 0, padded, 0, dataLength);
                // The inner-key encryption runs between ddi_dukpt_open and ddi_dukpt_close.
                Ddi.ddi_dukpt_open();
                ret = Ddi.ddi_innerkey_account_encrypt(flag, keyGroup, keyIndex, padded, paddedLength, initVector, result);
                Ddi.ddi_dukpt_close();
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
                return null;
            }
            if (ret == 0) {
                return result;
            }
            return null;
        }
        return null;
    }

    @Override
    public int inputOnlinePin(int[] supportedLen, int timeout, final byte[] transactionIsn, final int keyIndex, final OnPinInputListener listener) {
        try {
            if (transactionIsn != null && transactionIsn.length == 6 && supportedLen != null && supportedLen.length != 0
                    && timeout >= 0 && keyIndex >= 0 && listener != null) {
                if (keySource == KeySource.EXTERNAL) {
                    Logger2.info("keyIndex:{} TransactionISN:{}", keyIndex, ByteUtil.toHexString(transactionIsn));
                    // Only the first and last entries of supportedLen are passed as the length
                    // bounds, so entries in between have no effect on this path.
                    return pinPadDeviceImpl.inputExternalPin(supportedLen[0], supportedLen[supportedLen.length - 1], timeout,
                            transactionIsn, new OnPinInputListener() {
                                @Override
                                public void onInputResult(int retCode, byte[] data) {
                                    // Only a successful 8-byte result is encrypted again. Every
                                    // failure reaches the listener with a new 8-byte zero array,
                                    // never null.
                                    if (retCode == 0 && data != null && data.length == 8) {
                                        // 外挂键盘输入的数据用内部密钥加密
                                        keySource = KeySource.INTERNAL;
                                        byte[] pinBlock = processKeyData(keyIndex, KeyUsage.PINKEY, data, data.length, CipherMode.ENCRYPT);
                                        keySource = KeySource.EXTERNAL;
                                        Logger2.info("pb:{}", ByteUtil.toHexString(pinBlock));
                                        if (pinBlock != null) {
                                            listener.onInputResult(0, pinBlock);
                                            return;
                                        }
                                        listener.onInputResult(-1, new byte[8]);
                                        return;
                                    }
                                    listener.onInputResult(retCode, new byte[8]);
                                }

                                @Override
                                public void onSendKey(byte key) {
                                }
                            });
                }
                // Every path through this callback calls ddi_pin_input_cancel before notifying the
                // listener. -7999 reports each local failure after entry: no TPK record, inner
                // keys disabled, device open failure or command failure.
                return inputPin2(supportedLen, timeout, new InputCallback() {
                    @Override
                    public void onError(int retCode) {
                        Logger2.info("onInputResult retCode:{}", retCode);
                        if (retCode == 0) {
                            KeyDatabaseSession session = new KeyDatabaseSession();
                            KeyRecord tpkKey = session.queryKey(keyIndex);
                            session.close();
                            // A missing TPK record is accepted only under DUKPT. In that case
                            // tpkIdx stays 0 in the payload.
                            if (tpkKey == null && !EncryptAlgorithm.DUKPT.equals(algorithm)) {
                                Logger2.warn("没有tpk密钥");
                                Ddi.ddi_pin_input_cancel();
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }
                            //dukpt流程不需要tpk
                            int tpkIdx = 0;
                            if (tpkKey != null) {
                                tpkIdx = tpkKey.getIndex();
                                Logger2.info("tpkIdx {}", tpkIdx);
                            }
                            if (!innerKeyEnabled) {
                                Logger2.warn("should support new API");
                                Ddi.ddi_pin_input_cancel();
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }
                            // Only devHandle[0] is read after the open call.
                            int[] devHandle = new int[10];
                            int retValue = Ddi.ddi_pinpad_opendevice(0, devHandle);
                            Logger2.info("ddi_pinpad_opendevice ret:{}", retValue);
                            Logger2.info("ddi_pinpad_opendevice devhandle:{}", devHandle[0]);
                            if (retValue != 0) {
                                retValue = Ddi.ddi_pin_input_cancel();
                                Logger2.info("ddi_pin_input_cancel result:{}", retValue);
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }
                            //封装密钥数据：1字节标签 + 2字节长度 + 值
                            byte[] data = new byte[512];
                            // The header fields are tag 0x01 with length 1 and value 0x01, then
                            // tag 0x02 with length 2 whose second value byte is tpkIdx, then tag
                            // 0x03 with length 1 whose value is written next. The cast keeps only
                            // the low 8 bits of tpkIdx.
                            data[0] = 0x01;
                            data[1] = 0x00;
                            data[2] = 0x01;
                            data[3] = 0x01;
                            data[4] = 0x02;
                            data[5] = 0x00;
                            data[6] = 0x02;
                            data[7] = 0x00;
                            data[8] = (byte) tpkIdx;
                            data[9] = 0x03;
                            data[10] = 0x00;
                            data[11] = 0x01;
                            int offset = 12;
                            //0;ECB模式,   1:CBC模式
                            data[offset++] = (byte) (cipherMode == PinBlockMode.CBC ? 1 : 0);
                            // The IV field is written only in CBC mode with a non-empty iv. CBC
                            // with a null or empty iv still sends mode byte 1 but writes no tag
                            // 0x04.
                            if (cipherMode == PinBlockMode.CBC && iv != null && iv.length != 0) {
                                data[offset++] = 0x04;
                                byte[] ivSize = ByteUtil.shortToBytes((short) iv.length);
                                data[offset++] = ivSize[0];
                                data[offset++] = ivSize[1];
                                System.arraycopy(iv, 0, data, offset, iv.length);
                                offset += iv.length;
                            }
                            // Tag 0x05 carries the 6-byte transaction ISN. In ECB mode offset ends
                            // at 22 (12 header + 1 mode byte + 3 + 6). In CBC mode with an 8-byte
                            // iv it ends at 33, because tag 0x04 adds 3 + 8 bytes. The final
                            // offset is passed to the device as the payload length.
                            data[offset++] = 0x05;
                            data[offset++] = 0x00;
                            data[offset++] = (byte) 0x06;
                            System.arraycopy(transactionIsn, 0, data, offset, 6);
                            offset += 6;
                            Logger2.info("kekLen:{} data:{}", offset, ByteUtil.toHexString(data));
                            byte[] tmp = new byte[128];
                            int[] arr = new int[1];
                            if (Ddi.ddi_pinpad_deal_cmd(devHandle[0], 11, 0x01, offset, data, arr, tmp) != 0) {
                                retValue = Ddi.ddi_pin_input_cancel();
                                Logger2.info("ddi_pin_input_cancel result:{}", retValue);
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }
                            retValue = Ddi.ddi_pinpad_closedevice(0, devHandle);
                            Logger2.info("ddi_pinpad_closedevice ret:{}", retValue);
                            String data2 = ByteUtil.toHexString(tmp);
                            Logger2.info("pinblock {}", data2);
                            Logger2.info("ddi_pinpad_opendevice devhandle:{}", devHandle[0]);
                            retValue = Ddi.ddi_pin_input_cancel();
                            Logger2.info("ddi_pin_input_cancel result:{}", retValue);
                            byte[] pb = new byte[8];
                            // Bytes 3 to 10 of the response are taken as the 8-byte PIN block, so
                            // the first 3 response bytes are skipped.
                            System.arraycopy(tmp, 3, pb, 0, 8);
                            listener.onInputResult(0, pb);
                            return;
                        }
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }

                    @Override
                    public void onSendKey(byte key) {
                        listener.onSendKey(key);
                    }
                });
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        // This is reached only when the argument check fails: input is stopped and -2 is returned.
        // An exception or a missing native method above returns -1 instead.
        try {
            Logger2.warn("panBlock error");
            stopPinInput();
            return -2;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int elecSignature(String tradeCode, int timeout, SignatureListener listener) {
        Logger2.warn("Enter elecSignature");
        if (tradeCode != null && listener != null) {
            return pinPadDeviceImpl.elecSignature(tradeCode, timeout, listener);
        }
        return -2;
    }

    @Override
    public int inputPinWithHandle(int[] supportedLen, int timeout, final int keyIndex, final OnPinDeviceListener listener) {
        try {
            if (supportedLen != null && supportedLen.length != 0 && timeout >= 0 && keyIndex >= 0 && listener != null) {
                return inputPin2(supportedLen, timeout, new InputCallback() {
                    @Override
                    public void onError(int retCode) {
                        Logger2.info("onInputResult retCode:{}", retCode);
                        if (retCode == 0) {
                            KeyDatabaseSession session = new KeyDatabaseSession();
                            KeyRecord tpkKey = session.queryKey(keyIndex);
                            session.close();
                            if (tpkKey == null && !EncryptAlgorithm.DUKPT.equals(algorithm)) {
                                Logger2.warn("没有tpk密钥");
                                Ddi.ddi_pin_input_cancel();
                                listener.onInputResult(-7999, new int[10]);
                                return;
                            }
                            if (tpkKey != null) {
                                Logger2.info("tpkIdx {}", tpkKey.getIndex());
                            }
                            if (!innerKeyEnabled) {
                                Logger2.warn("should support new API");
                                Ddi.ddi_pin_input_cancel();
                                listener.onInputResult(-7999, new int[10]);
                                return;
                            }
                            int[] devHandle = new int[10];
                            int retValue = Ddi.ddi_pinpad_opendevice(0, devHandle);
                            Logger2.info("ddi_pinpad_opendevice ret:{}", retValue);
                            Logger2.info("ddi_pinpad_opendevice devhandle:{}", devHandle[0]);
                            if (retValue != 0) {
                                retValue = Ddi.ddi_pin_input_cancel();
                                Logger2.info("ddi_pin_input_cancel result:{}", retValue);
                                listener.onInputResult(-7999, new int[10]);
                                return;
                            }
                            // Here the device stays open and the listener receives its handle.
                            // encryptPinBlock uses keyHandle[0], and closeDevice releases the
                            // handle and cancels PIN input.
                            listener.onInputResult(0, devHandle);
                            return;
                        }
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new int[10]);
                    }

                    @Override
                    public void onSendKey(byte key) {
                        listener.onSendKey(key);
                    }
                });
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        try {
            Logger2.warn("panBlock error");
            stopPinInput();
            return -2;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Builds the same tagged payload as inputOnlinePin, with the first 6 bytes of bytePin in the
     * tag 0x05 field. A TPK record is required even under DUKPT. keyHandle is never closed here.
     * bytePin needs at least 6 bytes, because a shorter array throws
     * ArrayIndexOutOfBoundsException and nothing here catches it.
     */
    @Override
    public byte[] encryptPinBlock(int keyIndex, int[] keyHandle, byte[] bytePin){
        if(keyHandle==null){
            return null;
        }
        final int tpkIdx;
        final KeyDatabaseSession session = new KeyDatabaseSession();
        KeyRecord tpkKey = session.queryKey(keyIndex);
        session.close();
        if (tpkKey == null){
            Logger2.warn("没有tpk密钥");
            Ddi.ddi_pin_input_cancel();
            return null;
        }else {
            tpkIdx = tpkKey.getIndex();
            Logger2.info("tpkIdx {}",tpkIdx);
        }
        //封装密钥数据：1字节标签 + 2字节长度 + 值
        byte[] data= new byte[512];
        data[0] = 0x01;
        data[1] = 0x00;
        data[2] = 0x01;
        data[3] = 0x01;
        data[4] = 0x02;
        data[5] = 0x00;
        data[6] = 0x02;
        data[7] = 0x00;
        data[8] = (byte)tpkIdx;
        data[9] = 0x03;
        data[10] = 0x00;
        data[11] = 0x01;
        int offset = 12;
        //0;ECB模式,   1:CBC模式
        data[offset++] = (byte)(cipherMode == PinBlockMode.CBC ? 1 : 0);

        if(cipherMode == PinBlockMode.CBC && iv!=null && iv.length != 0){
            data[offset++] = 0x04;
            byte[] ivSize = ByteUtil.shortToBytes((short)iv.length);
            data[offset++] = ivSize[0];
            data[offset++] = ivSize[1];
            System.arraycopy(iv,0,data, offset, iv.length);
            offset += iv.length;
        }
        data[offset++] = 0x05;
        data[offset++] = 0x00;
        data[offset++] = (byte) 0x06;

        System.arraycopy(bytePin,0,data, offset,6);
        offset += 6;
        Logger2.info("kekLen:{} data:{}",offset,ByteUtil.toHexString(data));
        byte[] tmp = new byte[128];
        int[] arr = new int[1];
        int retValue = Ddi.ddi_pinpad_deal_cmd(keyHandle[0],11,0x01,offset,data,arr,tmp);
        if(retValue!=0){
            retValue = Ddi.ddi_pin_input_cancel();
            Logger2.info("ddi_pin_input_cancel result:{}",retValue);
            return null;
        }
        String data2 = ByteUtil.toHexString(tmp);
        Logger2.info("pinblock {}",data2);
        Logger2.info("ddi_pinpad_opendevice devhandle:{}",keyHandle[0]);

        byte[] pb = new byte[8];
        System.arraycopy(tmp,3,pb,0,8);
        return pb;

    }


    @Override
    public int closeDevice(int[] devHandle){
        // Returns 0 for any non-null handle, whatever the close and cancel calls return.
        if(devHandle ==null){
            return -1;
        }
        int retValue = Ddi.ddi_pinpad_closedevice(0,devHandle);
        Logger2.info("ddi_pinpad_closedevice ret:{}",retValue);
        retValue = Ddi.ddi_pin_input_cancel();
        Logger2.info("ddi_pin_input_cancel result:{}",retValue);
        return 0;
    }
}
