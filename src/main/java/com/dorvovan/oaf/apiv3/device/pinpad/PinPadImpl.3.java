package com.dorvovan.oaf.apiv3.device.pinpad;

import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.pincontrol.PinControl;
import com.dorvovan.common.ByteUtil;
import com.dorvovan.common.Logger2;
import com.dorvovan.common.PinBuffer;
import com.dorvovan.oaf.apiv3.FeatureSwitch;
import com.dorvovan.oaf.apiv3.device.serialport.SerialReadResult;
import com.dorvovan.oaf.apiv3.device.pinpad.KeyDatabaseSession;
import com.dorvovan.oaf.apiv3.device.pinpad.KeyRecord;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
* Description pin pad implements
*/
class PinPadImpl implements PinPad {

    //callback
    interface InputCallback {
        /**
         * send key
         * @param kin key value
         */
        void onSendKey(byte kin);

        /**
         * input finished
         * @param error result code, 0 on success
         */
        void onError(int error);
    }

    private Timer mTimer;
    private PinControl pinControl = null;
    private boolean mInnerKeyEnabled = false;
    private boolean mSysInitialized;
    private EncryptAlgorithm mAlgorithm = EncryptAlgorithm.DES;
    private KeyAlgorithmType mDukptAlgorithm = KeyAlgorithmType.DES;
    //random
    private RandomMode mRandomNum;
    //clear or backspace
    private EditKey mClearOrBs;
    //pin buffer
    private PinBuffer mInputBuffer;
    //display pin mode
    private DisplayMode mDispMode;
    // pin block mode
    private PinBlockMode mCipherMode = PinBlockMode.ECB;
    //iv
    private byte[] mIV;
    //key source
    private KeySource mKeySource;
    //pin pad key manager, handles pp keys
    private PinPadKeyManager mPPKeyManager;
    private com.dorvovan.external.comm.CommInterface mCommDev = null;
    //callback
    private InputCallback mCallback;
    private int mState = 0;

    @Override
    public int setPinSource(KeySource keySource) {
        if (keySource == null) {
            return -2;
        }
        mSysInitialized = false;
        mRandomNum = RandomMode.RANDOM;
        mClearOrBs = EditKey.CLEAR; // erase
        mDispMode = DisplayMode.INVISIBLE;
        mKeySource = keySource;
        if (mKeySource == KeySource.EXTERNAL && mPPKeyManager == null) {
            if (mCommDev != null) {
                mPPKeyManager = new PinPadKeyManager(mCommDev);
            } else {
                mPPKeyManager = new PinPadKeyManager();
            }
        }
        return 0;
    }

    @Override
    public int setExternalComm(com.dorvovan.external.comm.CommInterface commInterface) {
        if (commInterface != null) {
            mPPKeyManager = new PinPadKeyManager(commInterface);
        } else {
            mPPKeyManager = new PinPadKeyManager();
        }
        mCommDev = commInterface;
        return 0;
    }

    @Override
    public int setSerialPort(int i, SerialReadResult serialReadResult) {
        mPPKeyManager = new PinPadKeyManager(i, serialReadResult);
        return 0;
    }

    @Override
    public int writeMasterKey(int mKeyIdx, byte[] keyBuffer, int len) {
        //check param
        if (null == keyBuffer || keyBuffer.length <= 0) {
            return -2;
        }

        if (mKeyIdx < 0 || len < 0) {
            return -2;
        }

        if (mKeyIdx >= KeyIndexHelper.MAX_PIN_LENGTH) {
            return -7002;
        }

        if (len > keyBuffer.length || len < 8 || len % 8 > 0) {
            return -7008;
        }

        if (mKeySource == KeySource.EXTERNAL) {
            int result = mPPKeyManager.writeMasterKey(mKeyIdx, Arrays.copyOf(keyBuffer, len));
            Logger2.log("writeMasterKey mKeyIdx = {} result = {}", new Object[]{mKeyIdx, result});
            return result;
        }

        try {
            if (!mInnerKeyEnabled) {
                if (mAlgorithm == EncryptAlgorithm.SM4) {
                    return -1;
                }
                int mKeyRealIdx;
                int mAppType = len == 8 ? 0 : 1;
                int ret = Ddi.ddi_innerkey_open();
                if (ret != 0) {
                    Logger2.log("ddi_innerkey_open {}", ret);
                    return -1;
                }
                mKeyRealIdx = KeyIndexHelper.getRealIndex(0, mAppType, mKeyIdx);
                Logger2.log("writeMKey mKeyIdx {} mKeyRealIdx {}", mKeyIdx, mKeyRealIdx);
                ret = Ddi.ddi_innerkey_inject(0, mKeyRealIdx, keyBuffer);
                Ddi.ddi_innerkey_close();
                if (0 == ret) {
                    KeyDatabaseSession session = new KeyDatabaseSession();
                    KeyRecord record = new KeyRecord(mKeyIdx, mKeyRealIdx, 0);
                    session.insertRecord(record);
                    session.close();
                    return 0;
                } else {
                    return -1;
                }
            }
            int ret = Ddi.ddi_innerkey_open();
            Logger2.log("open result:{}", ret);
            if (ret != 0) {
                Logger2.log("ddi_innerkey_open {}", ret);
                return -1;
            }
            ret = Ddi.ddi_innerkey_update_mk(getDeviceStatusOrAlgorithm(mAlgorithm, len), mKeyIdx, keyBuffer, len);
            Logger2.log("inject mk result:{}", ret);
            Ddi.ddi_innerkey_close();
            if (ret != 0) {
                return -1;
            } else {
                KeyDatabaseSession session = new KeyDatabaseSession();
                KeyRecord record = new KeyRecord(mKeyIdx, mKeyIdx, 0);
                session.insertRecord(record);
                session.close();
                return 0;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    private int inputPin(final int[] pinLengths, final int readTimeOut, final InputCallback callback) {
        try {
            Logger2.log("call inputPin, timeout:{}", readTimeOut);
            Arrays.sort(pinLengths);
            // if callback is null, stop input
            if (null == callback) {
                stopPinInput();
                return -2;
            }
            // check is available
            if (isAvailable()) {
                return -1;
            }
            mCallback = callback;

            //start pin input
            startPinInput(pinLengths, readTimeOut);
            mTimer = new Timer();
            TimerTask timerTask;
            if (FeatureSwitch.isPinControlEnabled() && !mSysInitialized) {
                timerTask = new TimerTask() {
                    int ret;
                    int[] type = new int[1];
                    int[] size = new int[1];
                    byte[] buf = new byte[1024];

                    @Override
                    public void run() {
                        ret = pinControl.get_next_event(type, size, buf);
                        if (ret > 0) {
                            switch (type[0]) {
                                // 4: star key, 5: edit key
                                case 4:
                                case 5: {
                                    stopTimer();
                                    if (type[0] == 4) {
                                        mInputBuffer.append((byte) '*');
                                        if (DisplayMode.VISIBLE.equals(mDispMode)) {
                                            pinControl.display_asterisk(mInputBuffer.getData().length);
                                        }
                                        callback.onSendKey((byte) '*');
                                    } else if (EditKey.BACKSPACE.equals(mClearOrBs)) {
                                        mInputBuffer.removeLast();
                                        if (DisplayMode.VISIBLE.equals(mDispMode)) {
                                            pinControl.display_asterisk(mInputBuffer.getData().length);
                                        }
                                        callback.onSendKey((byte) 0x08);
                                    } else {
                                        mInputBuffer.clear();
                                        if (DisplayMode.VISIBLE.equals(mDispMode)) {
                                            pinControl.display_asterisk(mInputBuffer.getData().length);
                                        }
                                        callback.onSendKey((byte) 0xFE);
                                    }
                                    break;
                                }
                                // cancel
                                case 1: {
                                    stopTimer();
                                    pinControl.exit_check();
                                    pinControl.hide_surface();
                                    stopPinInput();
                                    callback.onError(-7004);
                                    break;
                                }
                                // confirm
                                case 2:
                                case 3: {
                                    stopTimer();
                                    if (null == pinLengths) {
                                        pinControl.exit_check();
                                        pinControl.hide_surface();
                                        stopPinInput();
                                        callback.onError(mInputBuffer.getData().length > 0 ? 0 : -7003);
                                    } else {
                                        for (int i : pinLengths) {
                                            if (i == mInputBuffer.getData().length) {
                                                pinControl.exit_check();
                                                pinControl.hide_surface();
                                                Logger2.log("上报确认按键", new Object[0]);
                                                stopPinInput();
                                                callback.onError(mInputBuffer.getData().length > 0 ? 0 : -7003);
                                                break;
                                            }
                                        }
                                    }

                                    break;
                                }
                                // timeout
                                case 6: {
                                    pinControl.exit_check();
                                    pinControl.hide_surface();
                                    stopPinInput();
                                    callback.onError(-7009);
                                    break;
                                }
                                default:{
                                    pinControl.exit_check();
                                    pinControl.hide_surface();
                                    stopPinInput();
                                    callback.onError(-7999);
                                    break;
                                }
                            }
                        }

                    }
                };
            } else {
                timerTask = new TimerTask() {
                    int ret;
                    byte[] val = new byte[2];

                    @Override
                    public void run() {
                        Arrays.fill(val, (byte) 0);
                        ret = Ddi.ddi_pin_input_press(val);
                        Logger2.log("ddi_pin_input_press ret:{}", new Object[]{ret});
                        switch (ret) {
                            case 0:
                                stopTimer();
                                switch (val[0]) {
                                    case '\r':
                                        for (int i : pinLengths) {
                                            if (i == mInputBuffer.getData().length) {
                                                stopPinInput();
                                                callback.onError(mInputBuffer.getData().length > 0 ? 0 : -7003);
                                                break;
                                            }
                                        }
                                        break;
                                    case 0x18:
                                        stopPinInput();
                                        callback.onError(-7004);
                                        break;
                                    case -2:
                                        if (EditKey.BACKSPACE.equals(mClearOrBs)) {
                                            mInputBuffer.removeLast();
                                            callback.onSendKey((byte) 0x08);
                                        } else {
                                            mInputBuffer.clear();
                                            callback.onSendKey((byte) 0xFE);
                                        }
                                        break;
                                    default:
                                        mInputBuffer.append(val[0]);
                                        callback.onSendKey(val[0]);
                                        break;
                                }
                                break;
                            case -5:
                                stopTimer();
                                stopPinInput();
                                callback.onError(-7004);
                                break;
                            case -3:
                                break;
                            case -2:
                            case 1:
                                stopPinInput();
                                callback.onError(-7009);
                                break;
                            default:
                                stopPinInput();
                                callback.onError(-7999);
                                break;
                        }

                    }
                };
            }

            mTimer.schedule(timerTask, 0, 200);

            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            stopPinInput();
            if (null != callback) {
                callback.onError(-7999);
            }
            e.printStackTrace();
        }
        return -1;
    }

    private byte[] calcEcbMac(int mCurrWkIdx, byte[] inData, KeyRange keyRange) {
        if (null == inData) {
            return null;
        }

        int finalLen = (inData.length + 7) / 8 * 8;
        byte[] new_inData = new byte[finalLen];
        System.arraycopy(inData, 0, new_inData, 0, inData.length);

        String hexString = ByteUtil.toFormattedHex(new_inData);
        Logger2.log("ecb srcData \n{}", new Object[]{hexString});


        byte[] mac = new byte[8];
        for (int i = 0; i < finalLen / 8; i++) {
            mac = ByteUtil.xor8(mac, Arrays.copyOfRange(new_inData, i * 8, i * 8 + 8));
            if (null == mac) {
                return null;
            }
        }
        hexString = ByteUtil.toHex(mac);
        Logger2.log("final Xor8 result {}", new Object[]{hexString});
        mac = cryptWithKey(mCurrWkIdx, KeyType2.MACKEY, mac, 8, keyRange, CipherMode.ENCRYPT);
        if (null != mac) {

            hexString = ByteUtil.toHex(mac);
            Logger2.log("ecb {}", new Object[]{hexString});

            return mac;

        }

        return null;
    }

    private byte[] calcX919Mac(int mCurrWkIdx, byte[] inData) {
        if (null == inData) {
            return null;
        }
        if (mKeySource != KeySource.EXTERNAL) {
            byte[] out = new byte[8];
            int ret = invokeMacIoctl(MacMode.X919, mCurrWkIdx, KeyType2.MACKEY, inData, out);
            Logger2.log("ddi_innerkey_ioctl_calc_mac x919 ret:{}", new Object[]{ret});
            if (ret == 0) {
                return out;
            }

            int finalLen = (inData.length + 7) / 8 * 8;
            byte[] new_inData = new byte[finalLen];
            System.arraycopy(inData, 0, new_inData, 0, inData.length);

            String hexString = ByteUtil.toFormattedHex(new_inData);
            Logger2.log("x919 srcData \n{}", new Object[]{hexString});

            byte[] mac = new byte[8];
            for (int i = 0; i < finalLen / 8; i++) {
                byte[] xorData = ByteUtil.xor8(mac, Arrays.copyOfRange(new_inData, i * 8, i * 8 + 8));
                if (null == xorData) {
                    return null;
                }
                Arrays.fill(mac, (byte) 0);
                mac = cryptWithKey(mCurrWkIdx, KeyType2.MACKEY, xorData, xorData.length, KeyRange.KEY_FIRST, CipherMode.ENCRYPT);
                if (null == mac) {
                    return null;
                }
            }
            KeyType2 keyType2 = KeyType2.MACKEY;
            mac = cryptWithKey(mCurrWkIdx, keyType2, mac, mac.length, KeyRange.KEY_LAST, CipherMode.DECRYPT);
            if (null != mac) {
                mac = cryptWithKey(mCurrWkIdx, keyType2, mac, mac.length, KeyRange.KEY_FIRST, CipherMode.ENCRYPT);
            }

            hexString = ByteUtil.toHex(mac);
            Logger2.log("cbc {}", new Object[]{hexString});
            return mac;
        } else {
            int finalLen = (inData.length + 7) / 8 * 8;
            byte[] new_inData = new byte[finalLen];
            System.arraycopy(inData, 0, new_inData, 0, inData.length);

            String hexString = ByteUtil.toHex(new_inData);
            Logger2.log("E919 srcData \n{}", new Object[]{hexString});

            return mPPKeyManager.calcMac(mCurrWkIdx, KeyType2.MACKEY, new_inData, finalLen);
        }
    }

    private byte[] calcMac16(int mCurrWkIdx, byte[] inData) {
        if (null == inData) {
            return null;
        }

        int finalLen = (inData.length + 15) / 16 * 16;
        byte[] new_inData = new byte[finalLen];
        System.arraycopy(inData, 0, new_inData, 0, inData.length);

        String hexString = ByteUtil.toFormattedHex(new_inData);
        Logger2.log("ecb srcData \n{}", new Object[]{hexString});

        byte[] mac = new byte[16];
        for (int i = 0; i < finalLen / 16; i++) {
            mac = ByteUtil.xor16(mac, Arrays.copyOfRange(new_inData, i * 16, i * 16 + 16));
            if (null == mac) {
                return null;
            }
        }
        hexString = ByteUtil.toHex(mac);
        Logger2.log("final Xor16 result {}", new Object[]{hexString});

        mac = cryptByAlgMode(mCurrWkIdx, KeyType2.MACKEY, mac, 16, CipherMode.ENCRYPT);

        if (null != mac) {
            hexString = ByteUtil.toHex(mac);
            Logger2.log("last 16 byte encrypt {}", new Object[]{hexString});

            mac = Arrays.copyOfRange(mac, 0, 8);
            hexString = ByteUtil.toHex(mac);
            Logger2.log("ecb {}", new Object[]{hexString});
            return mac;

        }

        return null;

    }

    private int invokeMacIoctl(MacMode macMode, int mKeyIdx, KeyType2 keyType, byte[] data, byte[] result) {

        int[] readLen = new int[1];
        byte[] macBuf = new byte[64 + data.length];
        // mac mode
        switch (macMode) {
            case X919:
                macBuf[0] = 0x04;
                break;
            case CBC:
                macBuf[0] = 0x05;
                break;
            default:
                return -6;
        }
        macBuf[1] = 0x00;
        macBuf[2] = 0x00;
        macBuf[3] = 0x00;
        macBuf[4] = 0x00;

        KeyDatabaseSession session = new KeyDatabaseSession();
        KeyRecord record = session.findRecord(mKeyIdx);
        session.close();
        if (record == null) {
            return -1;
        }
        int readIdx;
        if (keyType == KeyType2.MACKEY) {
            readIdx = record.getMacKeyIndex();
        } else if (keyType == KeyType2.TDKEY) {
            readIdx = record.getTdKeyIndex();
        } else if (keyType == KeyType2.PINKEY) {
            readIdx = record.getPinKeyIndex();
        } else {
            readIdx = record.getOtherKeyIndex();
        }
        Logger2.log("readIdx {}", new Object[]{readIdx});
        byte[] inidx = ByteUtil.intToBytes(readIdx);
        byte[] datalen = ByteUtil.intToBytes(data.length);
        // key index, data length and data follow the 5 header bytes
        System.arraycopy(inidx, 0, macBuf, 5, 4);
        System.arraycopy(datalen, 0, macBuf, 9, 4);
        System.arraycopy(data, 0, macBuf, 13, data.length);
        int listLen = 13 + data.length;

        Ddi.ddi_innerkey_open();

        int ret = Ddi.ddi_innerkey_ioctl_for_java(9, listLen, macBuf, readLen, result);
        Ddi.ddi_innerkey_close();
        Logger2.log("ddi_innerkey_ioctl_for_java ret:{} wlen:{}", new Object[]{ret, readLen[0]});
        return ret;
    }

    private byte[] aesProcess(int mCurrWkIdx, KeyType2 keyType, byte[] data, int len, CipherMode mode) {
        if (mKeySource == KeySource.EXTERNAL) {
            return null;
        }
        try {
            String hexString = ByteUtil.toHex(data);
            Logger2.log("data {}", hexString);

            if (null == data) {
                return null;
            }
            if (0 == data.length || len > data.length) {
                return null;
            }

            int finalLen = (len + 7) / 8 * 8;
            byte[] new_inData = new byte[finalLen];
            System.arraycopy(data, 0, new_inData, 0, len);


            int readIdx;
            KeyDatabaseSession session = new KeyDatabaseSession();
            KeyRecord record = session.findRecord(mCurrWkIdx);
            session.close();
            if (record == null) {
                return null;
            }

            if (keyType == KeyType2.MACKEY) {
                readIdx = record.getMacKeyIndex();
            } else if (keyType == KeyType2.TDKEY) {
                readIdx = record.getTdKeyIndex();
            } else if (keyType == KeyType2.PINKEY) {
                readIdx = record.getPinKeyIndex();
            } else {
                readIdx = record.getOtherKeyIndex();
            }
            Logger2.log("realIdx {}", readIdx);

            byte[] out = new byte[finalLen];
            if (null == mIV || mIV.length < 16) {
                mIV = new byte[16];
                Arrays.fill(mIV, (byte) 0x00);
            }
            Ddi.ddi_innerkey_open();
            hexString = ByteUtil.toHex(new_inData);
            Logger2.log("fixData {}", hexString);

            int ret;
            if (mode == CipherMode.ENCRYPT) {
                ret = Ddi.ddi_innerkey_aes_encrypt(1, readIdx, (byte) mCipherMode.ordinal(), mIV, new_inData, finalLen, out);
            } else {
                ret = Ddi.ddi_innerkey_aes_decrypt(1, readIdx, 0, (byte) mCipherMode.ordinal(), mIV, new_inData, finalLen, out);
            }
            Ddi.ddi_innerkey_close();

            mIV = null;
            if (0 == ret) {

                hexString = ByteUtil.toHex(out);
                Logger2.log("aesResult {}", hexString);

                return out;
            }

            return null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }
}
