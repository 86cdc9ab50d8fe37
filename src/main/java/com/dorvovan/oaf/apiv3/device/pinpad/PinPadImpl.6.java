package com.dorvovan.oaf.apiv3.device.pinpad;

import android.text.TextUtils;

import com.dorvovan.common.ByteUtil;
import com.dorvovan.common.Logger2;
import com.dorvovan.common.PinBuffer;
import com.dorvovan.oaf.apiv3.FeatureSwitch;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.pincontrol.PinControl;
import com.dorvovan.oaf.apiv3.device.pinpad.KeyRecord;
import com.dorvovan.oaf.apiv3.device.pinpad.KeyDatabaseSession;
import java.util.Timer;
import java.util.TimerTask;

class PinPadImpl implements PinPad {
    
    // ========== 核心字段 ==========
    private PinControl pinControl = null;
    private Timer timer;
    private boolean initialized;
    private boolean innerKeyEnabled = false;
    private EncryptAlgorithm algorithm = EncryptAlgorithm.DES;
    private KeyAlgorithm dukptAlgorithm = KeyAlgorithm.DES;
    /**
     * Null until set. inputOnlinePin fills in 2TDEA on its DES DUKPT path.
     */
    private DukptAesKeyType dukptKeyType = null;
    private RandomMode randomMode;
    private EditKey deviceConfig;
    private PinBuffer pinBuffer;
    private PinBlockMode cipherMode = PinBlockMode.ECB;
    /**
     * Consumed by the next inner-key DES or AES PIN block and then cleared.
     */
    private byte[] iv;
    private KeySource keySource;
    private int state = 0;
    
    private PinPadKeyManager externalHandler;

    /**
     * onError is also called with 0 when entry completes. Callers treat 0 as "PIN entered" and
     * anything else as a failure code to pass on.
     */
    interface InputCallback {
        void onError(int retCode);

        void onSendKey(byte key);
    }
    
    // ========== 公共方法 ==========
    @Override
    public int startPinInput(int pinMinLen, ExtInputListener listener, PinInputType pinInputType) {
        // -2 means bad arguments, -1 means unavailable or blocked, and -5 means keys are external.
        // Only a 0 return starts polling.
        if (listener == null || pinMinLen < 0 || pinInputType == null) {
            return -2;
        }
        try {
            if (isAvailable()) {
                return -1;
            }
            if (FeatureSwitch.isBlocked()) {
                return -1;
            }
            if (keySource == KeySource.EXTERNAL) {
                return -5;
            }
            
            prepareInput();
            timer = new Timer();

            // Each scheduled run reads at most one key. pipNumber, tempKey and ret live in the
            // task and persist between runs.
            TimerTask task = new TimerTask() {
                int[] pipNumber = new int[2];
                byte tempKey = 0;
                int ret = 0;

                @Override
                public void run() {
                    // Codes from ddi_key_read: 1 means a key was read, -2 maps to -7009, -5 maps
                    // to -7004 like the cancel key, and any other nonzero value maps to -7999.
                    ret = Ddi.ddi_key_read(pipNumber);
                    // 0 表示暂无按键
                    if (ret != 0) {
                        if (ret == 1) {
                            byte key = KeyIndexHelper.toKeyCode(pipNumber[0]);
                            tempKey = key;
                            if (key == 13) {// 确认键
                                listener.onInputResult(0, pinBuffer.toBytes());
                                finishInput();
                            } else if (key == 24) {// 取消键
                                listener.onInputResult(-7004, null);
                                finishInput();
                            } else {
                                if (key == -2) {// 清除键
                                    // Clear empties the whole buffer, not just the last digit.
                                    pinBuffer.clear();
                                } else {
                                    // The raw key is appended before masking, so the buffer holds
                                    // the real digit and only the echo becomes '*'.
                                    pinBuffer.append(tempKey);
                                }
                                // 密码模式下数字键回显为 '*'
                                if ((pinInputType == PinInputType.PASSWORD) && (tempKey >= '0' && tempKey <= '9')) {
                                    tempKey = '*';
                                }
                                listener.onSendKey(tempKey);
                            }
                        } else if (ret == -2) {
                            listener.onInputResult(-7009, null);
                            finishInput();
                        } else if (ret == -5) {
                            listener.onInputResult(-7004, null);
                            finishInput();
                        } else {
                            listener.onInputResult(-7999, null);
                            finishInput();
                        }
                    }
                }
            };
            // Polls every 200 ms starting at once. The listener is called on the timer thread, not
            // the caller's thread.
            timer.schedule(task, 0, 200);
            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public byte[] setLayout(PinpadLayout nPinPadLayoutData ) {
        try {
            if(keySource == KeySource.EXTERNAL){
                return null;
            }
            if (nPinPadLayoutData == null) {
                return null;
            }
            // 15 slots of 4 ints each (left, top, right, bottom). Slot s fills layout[4s..4s+3].
            // The zone order is 1, 2, 3, 11, 4, 5, 6, 13, 7, 8, 9, empty, 10, empty, 12.
            int[] layout = new int[60];

            Logger2.info("setPinpadLayout===A");

            layout[0] = nPinPadLayoutData.getZone1().left;
            layout[1] = nPinPadLayoutData.getZone1().top;
            layout[2] = nPinPadLayoutData.getZone1().right;
            layout[3] = nPinPadLayoutData.getZone1().bottom;

            layout[4] = nPinPadLayoutData.getZone2().left;
            layout[5] = nPinPadLayoutData.getZone2().top;
            layout[6] = nPinPadLayoutData.getZone2().right;
            layout[7] = nPinPadLayoutData.getZone2().bottom;

            layout[8] = nPinPadLayoutData.getZone3().left;
            layout[9] = nPinPadLayoutData.getZone3().top;
            layout[10] = nPinPadLayoutData.getZone3().right;
            layout[11] = nPinPadLayoutData.getZone3().bottom;

            layout[12] = nPinPadLayoutData.getZone11().left;
            layout[13] = nPinPadLayoutData.getZone11().top;
            layout[14] = nPinPadLayoutData.getZone11().right;
            layout[15] = nPinPadLayoutData.getZone11().bottom;

            layout[16] = nPinPadLayoutData.getZone4().left;
            layout[17] = nPinPadLayoutData.getZone4().top;
            layout[18] = nPinPadLayoutData.getZone4().right;
            layout[19] = nPinPadLayoutData.getZone4().bottom;

            layout[20] = nPinPadLayoutData.getZone5().left;
            layout[21] = nPinPadLayoutData.getZone5().top;
            layout[22] = nPinPadLayoutData.getZone5().right;
            layout[23] = nPinPadLayoutData.getZone5().bottom;

            layout[24] = nPinPadLayoutData.getZone6().left;
            layout[25] = nPinPadLayoutData.getZone6().top;
            layout[26] = nPinPadLayoutData.getZone6().right;
            layout[27] = nPinPadLayoutData.getZone6().bottom;

            layout[28] = nPinPadLayoutData.getZone13().left;
            layout[29] = nPinPadLayoutData.getZone13().top;
            layout[30] = nPinPadLayoutData.getZone13().right;
            layout[31] = nPinPadLayoutData.getZone13().bottom;

            layout[32] = nPinPadLayoutData.getZone7().left;
            layout[33] = nPinPadLayoutData.getZone7().top;
            layout[34] = nPinPadLayoutData.getZone7().right;
            layout[35] = nPinPadLayoutData.getZone7().bottom;

            layout[36] = nPinPadLayoutData.getZone8().left;
            layout[37] = nPinPadLayoutData.getZone8().top;
            layout[38] = nPinPadLayoutData.getZone8().right;
            layout[39] = nPinPadLayoutData.getZone8().bottom;

            layout[40] = nPinPadLayoutData.getZone9().left;
            layout[41] = nPinPadLayoutData.getZone9().top;
            layout[42] = nPinPadLayoutData.getZone9().right;
            layout[43] = nPinPadLayoutData.getZone9().bottom;

            // Slot 11 is sent as four -1 values, so no zone is supplied there.
            layout[44] = -1;
            layout[45] = -1;
            layout[46] = -1;
            layout[47] = -1;

            layout[48] = nPinPadLayoutData.getZone10().left;
            layout[49] = nPinPadLayoutData.getZone10().top;
            layout[50] = nPinPadLayoutData.getZone10().right;
            layout[51] = nPinPadLayoutData.getZone10().bottom;

            // Slot 13 is sent as four -1 values as well.
            layout[52] = -1;
            layout[53] = -1;
            layout[54] = -1;
            layout[55] = -1;

            layout[56] = nPinPadLayoutData.getZone12().left;
            layout[57] = nPinPadLayoutData.getZone12().top;
            layout[58] = nPinPadLayoutData.getZone12().right;
            layout[59] = nPinPadLayoutData.getZone12().bottom;

            Logger2.info("setPinpadLayout===B");
            // Layout mode 2 must succeed before random mode or the random value is set. Any
            // nonzero return ends the call with null.
            int ret = Ddi.ddi_enter_pinMode(2, layout);
            if (ret != 0) {
                return null;
            }

            Logger2.info("setPinpadLayout===C");

            try {
                /*
                 * 设置密码键盘随机键值
                 */
                if (null != randomMode) {
                    switch (randomMode) {
                        case CULUMN:// 逐键随机
                            Ddi.ddi_pin_set_random_mode(1);
                            break;
                        default:
                            Ddi.ddi_pin_set_random_mode(0);
                            break;
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError error) {
                Logger2.info("ddi_pin_set_random_mode error: {}", error);
            }

            Logger2.info("setPinpadLayout===D");

            // 获取键盘随机数
            byte[] pinrandom = new byte[10];
            ret = Ddi.ddi_pin_getPinRandom(pinrandom);
            if (ret != 0) {
                return null;
            }
            Logger2.info("setPinpadLayout===E");

            // Set only after the layout and the random value both succeed. Any failure returns
            // null and leaves the flag as it was.
            initialized = true;
            // Returns the 10 bytes filled by ddi_pin_getPinRandom.
            return pinrandom;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int inputPinBlockByPan(int[] nOfflineMode, int nTimeout, byte[] in_pan_block, int nOnlineKeyIndex,
                                  PinFormat pinFormat, ExtInputListener listener) {
        try {
            // Invalid arguments also stop any PIN input already running before returning -2.
            if (in_pan_block == null || in_pan_block.length < 13 || nOfflineMode == null || nOfflineMode.length == 0
                    || nTimeout < 0 || nOnlineKeyIndex < 0 || pinFormat == null || listener == null) {
                Logger2.error("panBlock error");
                stopPinInput();
                return -2;
            }

            return inputPin2(nOfflineMode, nTimeout, new InputCallback() {

                @Override
                public void onError(int retCode) {
                    Logger2.info("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret = -1;
                        byte[] pinBlock = new byte[8];
                        byte[] inOut_aIndatastream = pinBlock;

                        // The session is closed right after the lookup; only the returned record
                        // is used after that.
                        KeyDatabaseSession session = new KeyDatabaseSession();
                        KeyRecord record = session.findRecord(nOnlineKeyIndex);
                        session.close();
                        // DUKPT does not need a stored key record; without one the key index stays
                        // 0.
                        if (record == null && !EncryptAlgorithm.DUKPT.equals(algorithm)) {
                            Logger2.error("没有tpk密钥");
                            ret = -7001;
                        } else {
                            int nKeyIdx = 0;// tpk 密钥索引从0开始
                            if (record != null) {
                                nKeyIdx = record.getIndex();
                                Logger2.info("tpkIdx {}", nKeyIdx);
                            }

                            byte[] panBlock = new byte[8];

                            if (in_pan_block != null) {
                                Logger2.info("panBlock {}", ByteUtil.toHex(in_pan_block));
                                byte[] in_pan = null;
                                String pan = ByteUtil.encodeHex(in_pan_block);
                                // Keeps 12 hex digits, stopping one digit short of the end, and
                                // turns them into 6 bytes placed at panBlock[2..7]. For a 16-byte
                                // in_pan_block the hex is 32 characters and substring(19, 31) is
                                // used. The length check above (at least 13 bytes) keeps the
                                // substring in range.
                                in_pan = ByteUtil.fromHex(pan.substring(pan.length() - 13, pan.length() - 1));
                                System.arraycopy(in_pan, 0, panBlock, 2, 6);// 将in_pan
                                // 复制到我们设定的位置
                                Logger2.info("pan {}", ByteUtil.toHex(panBlock));
                            }

                            // Inner-key calls are bracketed by open and close. The DES DUKPT
                            // branch additionally opens and closes the DUKPT module around its
                            // single call.
                            if (innerKeyEnabled) {
                                int[] pinCounter = new int[1];
                                Ddi.ddi_innerkey_open();
                                // 获取 PIN 密文
                                switch (algorithm) {
                                    case DES:
                                        // Mode byte 1 selects CBC with iv, and 0 selects ECB.
                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 0, nKeyIdx,
                                                (byte) (cipherMode == PinBlockMode.CBC ? 1 : 0), iv, 8, panBlock,
                                                pinCounter, inOut_aIndatastream);
                                        // The IV is dropped after one use, so a CBC IV covers
                                        // exactly one PIN block and a later CBC call goes out with
                                        // a null iv.
                                        iv = null;
                                        break;
                                    case AES:
                                        byte[] panBlock1 = new byte[16];
                                        inOut_aIndatastream = new byte[16];
                                        // AES works on a 16-byte block: the first 8 bytes are zero
                                        // and the 8-byte PAN block fills bytes 8..15.
                                        System.arraycopy(panBlock, 0, panBlock1, 8, 8);

                                        ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 3, nKeyIdx,
                                                (byte) (cipherMode == PinBlockMode.CBC ? 1 : 0), iv, 16, panBlock1,
                                                pinCounter, inOut_aIndatastream);
                                        iv = null;
                                        break;
                                    case DUKPT:
                                        int groupIndex = 0;
                                        int keyIndex = nOnlineKeyIndex;
                                        // 索引10及以上属于第二组
                                        if (keyIndex < 10) {
                                            groupIndex = 0;
                                        } else {
                                            groupIndex = 1;
                                            keyIndex -= 10;
                                        }

                                        // 这里需要额外传入算法类型和密钥类型
                                        if (dukptAlgorithm == KeyAlgorithm.AES) {
                                            if (dukptKeyType != null) {
                                                ret = DukptCrypto.getPinBlock(groupIndex, keyIndex, pinFormat,
                                                        dukptKeyType, KeyAlgorithm.AES, panBlock,
                                                        inOut_aIndatastream);
                                            } else {
                                                Logger2.error("dukptAESGenerateKeyTypeEnum is null");
                                                ret = -1;
                                            }
                                        } else {
                                            byte[] panBlock2 = new byte[6];

                                            if (in_pan_block != null) {
                                                Logger2.info("panBlock {}", ByteUtil.toHex(in_pan_block));
                                                byte[] in_pan = null;
                                                String pan = ByteUtil.encodeHex(in_pan_block);
                                                // The DES DUKPT path takes the same 6 bytes but puts
                                                // them at offset 0 of a 6-byte buffer, not at offset
                                                // 2 of an 8-byte one.
                                                in_pan = ByteUtil.fromHex(pan.substring(pan.length() - 13, pan.length() - 1));
                                                System.arraycopy(in_pan, 0, panBlock2, 0, 6);// 将in_pan复制到我们设定的位置
                                                Logger2.info("pan {}", ByteUtil.toHex(panBlock2));
                                            }
                                            Ddi.ddi_dukpt_open();
                                            ret = Ddi.ddi_dukpt_get_pin((byte) groupIndex, keyIndex, 0,
                                                    panBlock2, inOut_aIndatastream);
                                            Ddi.ddi_dukpt_close();

                                        }
                                        break;
                                    default:
                                        break;
                                }
                                Ddi.ddi_innerkey_close();
                            } else {
                                // （１）获取 PIN 密文
                                switch (algorithm) {
                                    case DES:
                                        ret = Ddi.ddi_pin_getonlinepinblock(0, nKeyIdx, 8, panBlock,
                                                inOut_aIndatastream);
                                        break;
                                    case AES:
                                    case DUKPT:
                                        // 这两个模式不支持
                                        ret = -1;
                                        break;
                                }
                            }

                            Logger2.info("ddi_pin_getonlinepinblock return {}", ret);
                            Logger2.info("pinblock {}", ByteUtil.toHex(inOut_aIndatastream));
                        }
                        // Native PIN mode is cancelled after the block is computed, on success and
                        // failure alike. The returned code is only logged and overwrites the
                        // callback's retCode.
                        retCode = Ddi.ddi_pin_input_cancel();
                        Logger2.info("ddi_pin_input_cancel result:{}", retCode);
                        // Only ret 0 returns the computed block. Every failure hands the listener
                        // a fresh 8-byte zero array, never a partly filled buffer.
                        if (ret == 0) {
                            listener.onInputResult(0, inOut_aIndatastream);
                        } else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte key) {
                    listener.onSendKey(key);
                }

            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int inputOnlinePin(int[] offlineMode, int timeout, String cardNo, int pinKeyIndex, PinFormat pinFormat,
                              ExtInputListener listener) {
        try {
            if (offlineMode == null || offlineMode.length == 0 || timeout < 0 || pinKeyIndex < 0 || pinFormat == null
                    || listener == null) {
                Logger2.error("inputOnlinePin parameters error");
                stopPinInput();
                return -2;
            }

            // These three formats take the card number. Other formats pass this check with an
            // empty cardNo.
            if ((pinFormat == PinFormat.ISO9564FMT0 || pinFormat == PinFormat.ISO9564FMT3
                    || pinFormat == PinFormat.ISO9564FMT4) && TextUtils.isEmpty(cardNo)) {
                Logger2.error("CardNumber need non-null");
                return -2;
            }

            return inputPin2(offlineMode, timeout, new InputCallback() {
                @Override
                public void onError(int retCode) {
                    Logger2.info("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret = -1;
                        byte[] pinBlock = new byte[8];
                        byte[] inOut_aIndatastream = pinBlock;

                        KeyDatabaseSession session = new KeyDatabaseSession();
                        KeyRecord record = session.findRecord(pinKeyIndex);
                        session.close();
                        if (record == null && !EncryptAlgorithm.DUKPT.equals(algorithm)) {
                            Logger2.error("没有tpk密钥");
                            ret = -7001;
                        } else {
                            int nKeyIdx = 0;// tpk 密钥索引从0开始
                            if (record != null) {
                                nKeyIdx = record.getIndex();
                                Logger2.info("tpkIdx {}", nKeyIdx);
                            }
                            byte[] panBlock = new byte[8];
                            Logger2.info("panBlock {}", ByteUtil.toHex(cardNo.getBytes()));
                            byte[] in_pan = null;
                            String pan = ByteUtil.encodeHex(cardNo.getBytes());
                            // Same 12-digit window, but over the hex of cardNo's bytes, so cardNo
                            // must give at least 7 bytes (14 hex characters). For a 16-character
                            // card number the hex is 32 characters and digits 19..30 become
                            // panBlock[2..7].
                            in_pan = ByteUtil.fromHex(pan.substring(pan.length() - 13, pan.length() - 1));
                            System.arraycopy(in_pan, 0, panBlock, 2, 6);// 将in_pan
                            // 复制到我们设定的位置
                            Logger2.info("pan {}", ByteUtil.toHex(panBlock));

                            if (innerKeyEnabled) {
                                Ddi.ddi_innerkey_open();
                                // 获取 PIN 密文
                                switch (algorithm) {
                                    // SM4 and AES deliberately fall through into DES after
                                    // switching to a 16-byte output buffer. ISO9564FMT4 also needs
                                    // 16 bytes even under DES. All three then share
                                    // calculatePinBlock.
                                    case SM4:
                                    case AES:
                                        inOut_aIndatastream = new byte[16];
                                    case DES:
                                        if (pinFormat == PinFormat.ISO9564FMT4) {
                                            inOut_aIndatastream = new byte[16];
                                        }
                                        ret = calculatePinBlock(algorithm, pinFormat, nKeyIdx, cardNo,
                                                inOut_aIndatastream);
                                        iv = null;
                                        break;
                                    case DUKPT:
                                        int groupIndex = 0;
                                        int keyIndex = pinKeyIndex;
                                        // 索引10及以上属于第二组
                                        if (keyIndex < 10) {
                                            groupIndex = 0;
                                        } else {
                                            groupIndex = 1;
                                            keyIndex -= 10;
                                        }

                                        // 这里需要额外传入算法类型和密钥类型
                                        if (dukptAlgorithm == KeyAlgorithm.AES) {
                                            if (dukptKeyType != null) {
                                                ret = DukptCrypto.getPinBlock(groupIndex, keyIndex, pinFormat,
                                                        dukptKeyType, KeyAlgorithm.AES, panBlock,
                                                        inOut_aIndatastream);
                                            } else {
                                                Logger2.error("dukptAESGenerateKeyTypeEnum is null");
                                                ret = -1;
                                            }
                                        } else {
                                            // Once defaulted, 2TDEA stays in the field and is used
                                            // by later DUKPT calls, including AES ones, until
                                            // something resets it.
                                            if (dukptKeyType == null) {
                                                dukptKeyType = DukptAesKeyType.DUKPT_AES_MODE_KEY_TYPE_2TDEA;
                                            }
                                            ret = DukptCrypto.getPinBlock(groupIndex, keyIndex, pinFormat,
                                                    dukptKeyType, KeyAlgorithm.DES, panBlock, inOut_aIndatastream);
                                        }
                                        break;
                                }
                                Ddi.ddi_innerkey_close();
                            } else {
                                // （１）获取 PIN 密文
                                switch (algorithm) {
                                    case DES:
                                        ret = Ddi.ddi_pin_getonlinepinblock(0, nKeyIdx, 8, panBlock,
                                                inOut_aIndatastream);
                                        break;
                                    case AES:
                                    case DUKPT:
                                        // 这两个模式不支持
                                        ret = -1;
                                        break;
                                }
                            }

                            Logger2.info("ddi_pin_getonlinepinblock return {}", ret);
                            Logger2.info("pinblock {}", ByteUtil.toHex(inOut_aIndatastream));
                        }

                        retCode = Ddi.ddi_pin_input_cancel();
                        Logger2.info("ddi_pin_input_cancel result:{}", retCode);
                        if (ret == 0) {
                            listener.onInputResult(0, inOut_aIndatastream);
                        } else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte key) {
                    listener.onSendKey(key);
                }

            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int inputPin(int[] nOfflineMode,
                        int nTimeout, final ExtInputListener listener) {
        try {
            if (listener == null || nOfflineMode == null || nOfflineMode.length == 0 || nTimeout < 0) {
                stopPinInput();
                return -2;
            }
            if (keySource == KeySource.EXTERNAL) {
                // Only the first and last elements of nOfflineMode are passed on. Key echoes from
                // the external handler are dropped.
                return externalHandler.inputOfflinePin(nOfflineMode[0], nOfflineMode[nOfflineMode.length - 1], nTimeout, new ExtInputListener() {
                    @Override
                    public void onSendKey(byte key) {

                    }

                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        Logger2.info("retCode:{} data:{}", retCode, ByteUtil.toHex(data));
                        // The external result data is only logged. The listener always receives 8
                        // zero bytes.
                        listener.onInputResult(retCode, new byte[8]);
                    }
                });
            } else {
                return inputPin2(nOfflineMode, nTimeout, new InputCallback() {
                    @Override
                    public void onError(int retCode) {
                        // The internal path likewise reports only the code, with 8 zero bytes.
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
    }
}
