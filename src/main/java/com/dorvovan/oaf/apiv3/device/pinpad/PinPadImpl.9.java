package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtil;
import com.dorvovan.common.Logger2;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;

class PinPadImpl implements PinPad {
    private PinControl pinControl = null;

    private Timer timer;

    private boolean innerKeyEnabled = false;

    private EncryptAlgorithm algorithm = EncryptAlgorithm.DES;
    private RandomMode randomMode;
    private PinBlockMode cipherMode = PinBlockMode.ECB;
    private byte[] iv;
    private KeySource keySource;

    private int keyLength = 32;

    // key index set by configureKey
    private int state = 0;

    @Override
    public int configureKey(boolean enableInnerKey, int keyId, PinPadTypes.KeyType2 keyType, PinPadTypes.KeyUsage keyUsage, PinPadTypes.PinLengthType pinLengthType) {
        if (keySource == KeySource.EXTERNAL) {
            return -2;
        }
        if (keyId < 0 || keyId >= KeyIndexHelper.MAX_PIN_LENGTH) {
            return -2;
        }
        if (keyUsage == null || pinLengthType == null) {
            return -2;
        }

        int acc_keyusage = keyUsage == PinPadTypes.KeyUsage.COMPONENT_3 ? 3 : 2;

        if (pinLengthType == PinPadTypes.PinLengthType.LEN_ENUM_DES) {
            keyLength = 16;
        } else if (pinLengthType == PinPadTypes.PinLengthType.LEN_ENUM_DES_24 || pinLengthType == PinPadTypes.PinLengthType.LEN_ENUM_AES_24) {
            keyLength = 32 + 16;
        } else {
            keyLength = 32;
        }

        state = keyId;

        int ret = PinPadNative.configureKey(enableInnerKey, keyId, keyType, acc_keyusage);
        return ret;
    }

    @Override
    public int setKeyAttributes(PinPadTypes.KeyInfo keyInfo) {
        if (keySource == KeySource.EXTERNAL) {
            return -2;
        }
        if (keyInfo == null) {
            return -2;
        }

        int ret = PinPadNative.setKeyAttribute(keyInfo);
        return ret;
    }

    @Override
    public int inputPin(int timeout, PinPadTypes.PinLengthSet pinLengthSet, PinPadTypes.PinEntryRequest listener) {
        try {
            if (keySource == KeySource.EXTERNAL) {
                return -2;
            }
            if (listener == null || pinLengthSet == null || timeout < 0) {
                stopPinInput();
                return -2;
            }

            return inputPin(new int[]{8}, timeout, new InputCallback() {
                @Override
                public void onError(int retCode) {
                    Logger2.log("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret = PinPadNative.storeInputKey(pinLengthSet);
                        Ddi.ddi_pin_input_cancel();
                        listener.onResult(ret);
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        PinPadNative.reset();
                        listener.onResult(retCode);
                    }
                }

                @Override
                public void onSendKey(byte ch) {
                    listener.onSendKey(ch);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int inputPinBlock(int timeout, PinPadTypes.PinInputMode inputMode, PinPadTypes.PinBlockCallback callback) {
        try {
            if (keySource == KeySource.EXTERNAL) {
                return -2;
            }
            if (inputMode == null || callback == null || timeout < 0) {
                stopPinInput();
                return -2;
            }

            int[] mPWDLen = new int[1];
            mPWDLen[0] = keyLength;
            return inputPin(mPWDLen, timeout, new InputCallback() {
                @Override
                public void onError(int retCode) {
                    Logger2.log("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret = -1;
                        byte[] pinBlock = null;

                        if (inputMode == PinPadTypes.PinInputMode.MODE_INPUT_COMPONENT_A) {
                            pinBlock = PinPadNative.readComponent(1);
                        } else if (inputMode == PinPadTypes.PinInputMode.MODE_INPUT_COMPONENT_B) {
                            pinBlock = PinPadNative.readComponent(2);
                        } else {
                            pinBlock = PinPadNative.readComponent(3);
                        }

                        if (pinBlock != null) {
                            ret = 0;
                        }
                        Ddi.ddi_pin_input_cancel();
                        callback.onResult(ret, pinBlock);
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        PinPadNative.reset();
                        callback.onResult(retCode, null);
                    }
                }

                @Override
                public void onSendKey(byte ch) {
                    callback.onSendKey(ch);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] readKeyData() {
        if (keySource == KeySource.EXTERNAL) {
            return null;
        }
        byte[] key = PinPadNative.readComponent(0);

        if (key != null) {
            int realIdx=KeyIndexHelper.getRealIndex(0,keyLength/2,state);
            KeyDatabase.KeyDatabaseSession sess=new KeyDatabase.KeyDatabaseSession();
            KeyRecords.KeyRecord r=new KeyRecords.KeyRecord(state,realIdx,0);
            sess.save(r);
            sess.close();
        }
        return key;
    }

    @Override
    public int getDeviceStatus() {
        return PinPadNative.reset();
    }

    @Override
    public byte[] injectTr31Key(int mKeyIdx, byte[] tr31Data) {
        Logger2.log("injectTR31WK", new Object[0]);
        Logger2.log("mKeyIdx:{} tr31Data:{}", mKeyIdx, ByteUtil.bytesToHex(tr31Data));
        byte[] pucComponent = new byte[16];
        int result = PinPadNative.injectTr31(mKeyIdx, tr31Data, pucComponent);
        Logger2.log("injectTR31WK result:{}", result);
        return result > 0 ? Arrays.copyOf(pucComponent, result) : null;
    }

    @Override
    public int injectIpek(int encryptKeyIdx, int offset, byte[] ipekAndKsn) {
        if (ipekAndKsn == null || ipekAndKsn.length <= 0 || encryptKeyIdx < 0 || offset < 0) {
            return -2;
        }
        if (offset >= (KeyIndexHelper.MAX_PIN_LENGTH) || offset >= 20) {
            return -7002;
        }
        try {
            int devId = 0;
            int handle[] = new int[1 + 9];
            int ret = Ddi.ddi_pinpad_opendevice(devId, handle);// 打开设备
            Logger2.log("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return -7010;
            }
            byte[] sendData = new byte[512];

            sendData[0] = 0x01;
            sendData[1] = 0x00;
            sendData[2] = 0x01;
            sendData[3] = (byte) encryptKeyIdx;

            sendData[4] = 0x02;
            sendData[5] = 0x00;
            sendData[6] = 0x01;
            sendData[7] = (offset < 10) ? (byte) 0x00 : 0x01;
            sendData[8] = 0x03;
            sendData[9] = 0x00;
            sendData[10] = 0x01;
            sendData[11] = (offset < 10) ? (byte) offset : (byte) (offset - 10);
            sendData[12] = 0x04;
            //ipek
            byte[] byteLen = ByteUtil.shortToBytes((short) ipekAndKsn.length);
            sendData[13] = byteLen[0];//长度
            sendData[14] = byteLen[1];
            System.arraycopy(ipekAndKsn, 0, sendData, 15, ipekAndKsn.length);
            int sendDataLen = 15 + ipekAndKsn.length;
            Logger2.log("injectIpekWithTR31 Len:{} data:{}", sendDataLen, ByteUtil.bytesToHex(Arrays.copyOf(sendData, sendDataLen)));
            ret = Ddi.ddi_pinpad_deal_cmd(handle[0], 19, 1, sendDataLen, sendData, new int[0], new byte[0]);
            Logger2.log("ddi_pinpad_deal_cmd ret:{}", ret);
            int closeRet = Ddi.ddi_pinpad_closedevice(devId, handle);// 关闭设备
            Logger2.log("ddi_pinpad_closedevice ret:{}", closeRet);
            return (ret == 0) ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] calculateHmac(int tmkIndex, byte[] message) {
        if (message == null || message.length <= 0 || tmkIndex < 0 || tmkIndex > KeyIndexHelper.MAX_PIN_LENGTH) {
            return null;
        }
        try {
            int devId = 0;

            KeyDatabase.KeyDatabaseSession db=new KeyDatabase.KeyDatabaseSession();
            KeyRecords.KeyRecord rec = db.findByIndex(tmkIndex);
            if (rec == null) {
                Ddi.ddi_innerkey_open();
                int r=Ddi.checkInnerKey(0,tmkIndex);
                Ddi.ddi_innerkey_close();
                if (r == 0) {
                    Logger2.log("\u5e95\u5c42\u5b58\u5728\u7d22\u5f15\u4e3a{}\u7684\u4e3b\u5bc6\u94a5\uff0c\u63d2\u5165\u6570\u636e\u5e93",tmkIndex);
                    rec=new KeyRecords.KeyRecord(tmkIndex,tmkIndex,0);
                    db.save(rec);
                } else {
                    db.close();
                    return null;
                }
            }

            int handle[] = new int[1 + 9];
            int ret = Ddi.ddi_pinpad_opendevice(devId, handle);// 打开设备
            Logger2.log("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return null;
            }
            byte[] sendData = new byte[512];
            sendData[0] = 0x01;
            sendData[1] = 0x00;
            sendData[2] = 0x01;
            sendData[3] = (byte) tmkIndex;          // TMK密钥索引
            sendData[4] = 0x02;
            sendData[5] = 0x00;
            sendData[6] = 0x01;
            sendData[7] = 0x00;
            sendData[8] = 0x03;
            byte[] byteLen = ByteUtil.shortToBytes((short) message.length);   // message Len
            sendData[9] = byteLen[0];//长度
            sendData[10] = byteLen[1];
            System.arraycopy(message, 0, sendData, 11, message.length);
            int sendDataLen = 1 + 1 + 3 + 3 + 3 + message.length;
            Logger2.log("HMAC Len:{} data:{}", sendDataLen, ByteUtil.bytesToHex(Arrays.copyOf(sendData, sendDataLen)));
            byte[] tmpResult = new byte[256];
            int iResultLen[] = new int[1];
            ret = Ddi.ddi_pinpad_deal_cmd(handle[0], 21, 1, sendDataLen, sendData, iResultLen, tmpResult);
            Logger2.log("ddi_pinpad_deal_cmd ret:{}", ret);
            if (ret != 0) {
                Logger2.log("ddi_pin_input_cancel result:{}", ret);
                return null;
            }
            Logger2.log("HAMC tmpResult {}", ByteUtil.bytesToHex(tmpResult));
            Logger2.log("HAMC len {}", iResultLen[0]);
            int resultLen = iResultLen[0];
            if (resultLen > 3) {
                byte[] hamc = new byte[resultLen - 3];
                System.arraycopy(tmpResult, 3, hamc, 0, resultLen - 3);
                ret = Ddi.ddi_pinpad_closedevice(devId, handle);// 关闭设备
                Logger2.log("ddi_pinpad_closedevice ret:{}", ret);
                return hamc;
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int writeWorkingKey(int keyIndex, WorkKeyType keyType, byte[] macKey, int macKeyLength) {
        if (macKey == null || macKey.length <= 0 || keyIndex < 0) {
            return -2;
        }
        if (macKeyLength < 8) {
            return -7008;
        }
        if ((macKeyLength % 8) > 0) {
            return -7008;
        }
        if (macKeyLength > macKey.length) {
            return -7008;
        }
        if (keyIndex >= KeyIndexHelper.MAX_PIN_LENGTH) {
            return -7002;
        }

        try {
            String macKeyStr = ByteUtil.bytesToString(macKey);
            Logger2.log("writeWKey keyData {},keyType {}", macKeyStr, keyType);
            KeyDatabase.KeyDatabaseSession db=new KeyDatabase.KeyDatabaseSession();
            KeyRecords.KeyRecord rec = db.findByIndex(keyIndex);
            if (rec == null) {
                if (!innerKeyEnabled) {
                    db.close();
                    return -7001;
                }
                Ddi.ddi_innerkey_open();
                int r=Ddi.checkInnerKey(0,keyIndex);
                Ddi.ddi_innerkey_close();
                if (r == 0) {
                    Logger2.log("\u5e95\u5c42\u5b58\u5728\u7d22\u5f15\u4e3a{}\u7684\u4e3b\u5bc6\u94a5\uff0c\u63d2\u5165\u6570\u636e\u5e93",keyIndex);
                    rec=new KeyRecords.KeyRecord(keyIndex,keyIndex,0);
                    db.save(rec);
                } else {
                    db.close();
                    return -7001;
                }
            }

            Ddi.ddi_innerkey_open();
            // each master key index owns four working key slots
            int offset=keyIndex*4;
            if (keyType == WorkKeyType.MACKEY) {
                rec.setMacKeyIndex(offset);
                Logger2.log("wKey is tak,idx {}",offset);
            } else if (keyType == WorkKeyType.PINKEY) {
                offset++;
                rec.setPinKeyIndex(offset);
                Logger2.log("wKey is tpk,idx {}",offset);
            } else if (keyType == WorkKeyType.TDKEY) {
                offset+=2;
                rec.setTdKeyIndex(offset);
                Logger2.log("wKey is tdk,idx {}",offset);
            } else {
                offset+=3;
                rec.setTekKeyIndex(offset);
                Logger2.log("wKey is tek,idx {}",offset);
            }
            int ret;
            int handle[] = new int[1 + 9];
            int devId = 0;
            ret = Ddi.ddi_pinpad_opendevice(devId, handle);// 打开设备
            Logger2.log("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                db.close();
                return -1;
            }
            byte[] sendData = new byte[512];
            sendData[0] = 0x01;
            sendData[1] = 0x00;
            sendData[2] = 0x01;
            sendData[3] = (byte) rec.getMasterKeyIndex();   // TMK加密wk的密钥索引
            sendData[4] = 0x02;
            sendData[5] = 0x00;
            sendData[6] = 0x01;
            sendData[7] = 0x00;
            sendData[8] = 0x05;
            sendData[9] = 0x00;
            sendData[10] = 0x01;
            if (cipherMode == PinBlockMode.CBC)
                sendData[11] = 0x01;
            else
                sendData[11] = 0x00;
            sendData[12] = 0x06;
            sendData[13] = 0x00;
            sendData[14] = 0x01;
            sendData[15] = (byte) offset;  // 工作密钥索引
            sendData[16] = 0x07;
            sendData[17] = 0x00;
            sendData[18] = 0x01;
            sendData[19] = (byte) 0x00;
            sendData[20] = 0x08;
            byte[] byteLen = ByteUtil.shortToBytes((short) macKeyLength);   // macKey Len
            sendData[21] = byteLen[0];//长度
            sendData[22] = byteLen[1];
            System.arraycopy(macKey, 0, sendData, 23, macKeyLength);

            int sendDataLen = 23 + macKeyLength;
            if (cipherMode == PinBlockMode.CBC) {
                if (iv == null || iv.length < 8) {
                    iv = new byte[8];
                    Arrays.fill(iv, (byte) 0x00);
                }
                sendDataLen += (3 + 8);
                sendData[sendDataLen - 3 - 8] = 0x09;
                sendData[sendDataLen - 3 - 8 + 1] = 0x00;
                sendData[sendDataLen - 3 - 8 + 2] = 0x08;
                System.arraycopy(iv, 0, sendData, sendDataLen - 8, 8);
            }


            int CheckValueLen = 16;
            byte[] checkdata = new byte[CheckValueLen];
            Arrays.fill(checkdata, (byte) 0x00);

            sendData[sendDataLen] = 0x0A;
            sendData[sendDataLen + 1] = 0x00;
            sendData[sendDataLen + 2] = (byte) CheckValueLen;
            System.arraycopy(checkdata, 0, sendData, sendDataLen + 3, checkdata.length);
            sendDataLen += (3 + CheckValueLen);
            Logger2.log("wk Len:{} data:{}", sendDataLen, ByteUtil.bytesToHex(Arrays.copyOf(sendData, sendDataLen)));
            byte[] tmpResult = new byte[256];
            int iResultLen[] = new int[1];
            ret = Ddi.ddi_pinpad_deal_cmd(handle[0], 21, 2, sendDataLen, sendData, iResultLen, tmpResult);
            Logger2.log("ddi_pinpad_deal_cmd ret:{}", ret);
            Logger2.log("ddi_pinpad_deal_cmd tmpResult:{}", ByteUtil.bytesToHex(tmpResult));

            if (ret != 0) {
                db.close();
                return -1;
            }
            db.save(rec);
            db.close();

            ret = Ddi.ddi_pinpad_closedevice(devId, handle);// 关闭设备
            Logger2.log("ddi_pinpad_closedevice ret:{}", ret);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    interface InputCallback {

        void onError(int retCode);

        void onSendKey(byte ch);
    }

    enum PinInputState {
        /**
         * 正常状态
         */
        NORMAL,
        /**
         * 密码输入确认
         */
        CONFIRM,
        /**
         * 密码输入取消
         */
        CANCEL,
        /**
         * 清空密码，不退出密码输入状态
         */
        CLEAR,
        /**
         * 密码输入超时
         */
        TIMEOUT,
        /**
         * 密码输入错误
         */
        ERROR
    }
}
