package com.dorvovan.oaf.apiv3.device.pinpad;

import android.content.Context;

import com.dorvovan.common.ByteUtil;
import com.dorvovan.common.Logger2;
import com.dorvovan.common.PinBuffer;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.FeatureSwitch;
import com.dorvovan.oaf.apiv3.device.beeper.BeeperImpl;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;

import com.dorvovan.oaf.apiv3.device.pinpad.KeyDatabaseSession;
import com.dorvovan.oaf.apiv3.device.pinpad.KeyRecord;

// PIN pad implementation: key handling and the helpers that encrypt and decrypt data
// through the key database and the device inner key indexes.
class PinPadImpl implements PinPad {

    /**
     * Largest number of bytes passed to one device crypt call. Longer data is split, and the last
     * chunk takes what remains.
     */
    private final static int BUFFER_SIZE = 512;

    private PinControl pinControl = null;

    private Timer timer;

    private Context context;

    private PinBuffer pinBuffer;

    private KeySource keySource;

    private CommInterface externalComm = null;

    private InputCallback callback;

    private PinPadKeyManager externalHandler;

    private boolean initialized;

    private EncryptAlgorithm algorithm = EncryptAlgorithm.DES;

    private DukptAlgorithm dukptAlgorithm = DukptAlgorithm.DES;

    private DukptAesKeyType dukptKeyType = null;

    private ExtInputListener extInputListener;

    private PinKeyListener pinKeyListener;

    private PinPadDisplay display;

    private PinPadInputListener inputListener;

    private PinBlockMode blockMode = PinBlockMode.ECB;

    private byte[] iv;

    private KeyInjector keyInjector;

    private PinPadHandler handler;

    private PinPadSession padSession;

    private boolean innerKeyEnabled = false;

    private BeeperImpl beeper;

    private int maxInputLength = 32;

    private int inputLength = 0;

    interface InputCallback {

        void onSendKey(byte value);

        void onError(int result);
    }

    PinPadImpl(Context context) {
        this.context = context;
        // Chooses between the two device call sets used in the crypt methods. SM4 paths need it to
        // be true.
        innerKeyEnabled = KeyIndexHelper.isNewFirmware();
        if (innerKeyEnabled) {
            Logger2.debug("{}", "supportNewInterface");
        } else {
            Logger2.debug("{}", "not supportNewInterface");
        }
        Logger2.debug("max mKey idx {}", KeyIndexHelper.MAX_PIN_LENGTH);
        keySource = KeySource.INTERNAL;
    }

    /**
     * DES codes depend on key length: 8 gives 0, 16 gives 1 and any other length gives 2. SM4
     * gives 3 whatever the length. Any other algorithm gives 0, the same as 8-byte DES.
     */
    private byte algorithmCode(EncryptAlgorithm algorithm, int keyLength) {
        if (algorithm == EncryptAlgorithm.DES) {
            if (keyLength == 8) return (byte) 0x00;
            if (keyLength == 16) return (byte) 0x01;
            return (byte) 0x02;
        }

        if (algorithm == EncryptAlgorithm.SM4) {
            return (byte) 0x03;
        }

        return (byte) 0x00;
    }

    /**
     * Only CBC maps to 1. Every other mode, ECB included, maps to 0.
     */
    private byte pinBlockModeCode(PinBlockMode mode) {
        return mode == PinBlockMode.CBC ? (byte) 1 : (byte) 0;
    }

    /**
     * Encrypts or decrypts len bytes with the device key slot that the database record for keyIdx
     * maps to keyType. Returns a byteLen-sized result, or null on empty data, len beyond data, an
     * unknown index or any device error.
     */
    private byte[] cryptInnerKey(int keyIdx, KeyType2 keyType, byte[] data, int len, CipherMode cipherMode) {

        // External keys go straight to externalHandler, so none of the checks below apply to them.
        if (keySource == KeySource.EXTERNAL) {
            return externalHandler.desWithWorkKey(keyIdx, keyType, data, len, KeyRange.KEY_ALL, cipherMode);
        }
        try {
            String hexData = ByteUtil.toHexString(data);
            Logger2.debug("data {}", hexData);
            if (data == null || data.length == 0) {
                return null;
            }
            if (len > data.length) {
                return null;
            }
            int i;
            int ret = -1;
            int readIdx;
            // Round len up to a whole 8-byte block, zero-padded: len 13 gives byteLen 16. A len of
            // 0 gives byteLen 0, the loops below never run, ret stays -1 and null is returned.
            int byteLen = (len + 7) / 8 * 8;
            byte[] inData = new byte[byteLen];
            System.arraycopy(data, 0, inData, 0, len);

            KeyDatabaseSession keyDatabaseSession = new KeyDatabaseSession();
            KeyRecord keyRecord = keyDatabaseSession.findByIndex(keyIdx);
            // The session is closed straight after the lookup and is not held during the device
            // calls.
            keyDatabaseSession.close();

            if (keyRecord == null) {
                return null;
            }

            // Key存在，继续逻辑
            byte[] desResult = new byte[byteLen];
            // MACKEY, TDKEY and PINKEY each have their own slot. Any other key type uses the work
            // key slot.
            if (keyType == KeyType2.MACKEY) {
                readIdx = keyRecord.getMacKeyIndex();
            } else if (keyType == KeyType2.TDKEY) {
                readIdx = keyRecord.getTdKeyIndex();
            } else if (keyType == KeyType2.PINKEY) {
                readIdx = keyRecord.getPinKeyIndex();
            } else {
                readIdx = keyRecord.getWorkKeyIndex();
            }
            Logger2.debug("realIdx {}", readIdx);

            if (innerKeyEnabled) {
                Ddi.ddi_innerkey_open();

                if (blockMode == PinBlockMode.ECB) {
                    Logger2.debug("ECB mode");
                    // Feed the device at most BUFFER_SIZE bytes per call: byteLen 1040 gives (1040
                    // + 511) / 512 = 3 calls of 512, 512 and 16 bytes.
                    for (i = 0; i < (byteLen + BUFFER_SIZE - 1) / BUFFER_SIZE; i++) {
                        int subLen = BUFFER_SIZE;
                        int off = i * subLen;                               // 偏移量
                        if ((off + BUFFER_SIZE) > byteLen) {                // 最后一段不足BUFFER_SIZE，取剩余长度
                            subLen = byteLen - off;
                        }
                        byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);
                        byte[] processedData = new byte[subLen];
                        String data2 = ByteUtil.toHexString(sourceData);
                        Logger2.debug("data {}, byteLen {}", data2, subLen);
                        if (cipherMode == CipherMode.ENCRYPT) {
                            ret = Ddi.ddi_innerkey_des_encrypt(1, readIdx, 0, null, sourceData, subLen, processedData);
                        } else {
                            ret = Ddi.ddi_innerkey_des_decrypt(1, readIdx, 0, 0, null, sourceData, subLen, processedData);
                        }
                        // Break rather than return, so ddi_innerkey_close still runs before the
                        // failure is reported as null.
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(processedData, 0, desResult, off, subLen);
                    }
                } else if (blockMode == PinBlockMode.CBC) {
                    String hexIv = ByteUtil.toHexString(iv);
                    Logger2.debug("CBC mode, IV:{}", hexIv);
                    // Chain across chunks: each call after the first gets the last 8 bytes of the
                    // previous chunk as its IV.
                    byte[] tempVector = iv;
                    for (i = 0; i < (byteLen + BUFFER_SIZE - 1) / BUFFER_SIZE; i++) {
                        int subLen = BUFFER_SIZE;
                        int off = i * subLen;                               // 偏移量
                        if ((off + BUFFER_SIZE) > byteLen) {                // 最后一段不足BUFFER_SIZE，取剩余长度
                            subLen = byteLen - off;
                        }
                        byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);
                        byte[] processedData = new byte[subLen];
                        if (cipherMode == CipherMode.ENCRYPT) {
                            ret = Ddi.ddi_innerkey_des_encrypt(1, readIdx, 1, tempVector, sourceData, subLen, processedData);
                        } else {
                            ret = Ddi.ddi_innerkey_des_decrypt(1, readIdx, 0, 1, tempVector, sourceData, subLen, processedData);
                        }
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(processedData, 0, desResult, off, subLen);
                        // 更新iv
                        if (cipherMode == CipherMode.ENCRYPT) {
                            // When encrypting, the chaining value is the ciphertext just produced.
                            tempVector = Arrays.copyOfRange(processedData, subLen - 8, subLen);
                        } else {
                            // When decrypting, the chaining value is the ciphertext just consumed,
                            // which is sourceData, not the output.
                            tempVector = Arrays.copyOfRange(sourceData, subLen - 8, subLen);
                        }
                    }
                    // The IV is used for one call only. A later CBC call must have iv set again
                    // first.
                    iv = null;
                }

                Ddi.ddi_innerkey_close();

                // A block mode other than ECB or CBC leaves ret at -1, so it also ends here with
                // null.
                if (ret != 0) {
                    return null;
                }

                String desResult2 = ByteUtil.toHexString(desResult);
                Logger2.debug("desResult {}", desResult2);
                return desResult;
            }

            // Without innerKeyEnabled, blockMode and iv are ignored and
            // ddi_innerkey_encrypt/decrypt run on each chunk.
            Ddi.ddi_innerkey_open();
            for (i = 0; i < (byteLen + BUFFER_SIZE - 1) / BUFFER_SIZE; i++) {
                int subLen = BUFFER_SIZE;
                int off = i * subLen;                   // 偏移量
                if ((off + BUFFER_SIZE) > byteLen) {   // 最后一段不足BUFFER_SIZE，取剩余长度
                    subLen = byteLen - off;
                }

                byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);

                byte[] processedData = new byte[subLen];
                if (cipherMode == CipherMode.ENCRYPT) {
                    ret = Ddi.ddi_innerkey_encrypt(1, readIdx, subLen, sourceData, processedData);
                } else {
                    ret = Ddi.ddi_innerkey_decrypt(1, readIdx, subLen, sourceData, processedData);
                }

                if (ret != 0) {
                    break;
                }

                System.arraycopy(processedData, 0, desResult, off, subLen);
            }
            Ddi.ddi_innerkey_close();

            if (ret != 0) {
                return null;
            }
            return desResult;

        } catch (Exception e) {
            // Every failure, including a missing native method or library below, becomes a null
            // result rather than an exception to the caller.
            e.printStackTrace();
            return null;
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            return null;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * SM4 variant of cryptInnerKey. Internal keys need innerKeyEnabled, otherwise the result is
     * always null.
     */
    private byte[] cryptSm4InnerKey(int keyIdx, KeyType2 keyType, byte[] data, int len, CipherMode cipherMode) {

        if (keySource == KeySource.EXTERNAL) {
            return externalHandler.cryptWithWorkKey(keyIdx, keyType, data, len, cipherMode);
        }

        if (!innerKeyEnabled) {
            return null;
        }

        if (data == null || data.length == 0) {
            return null;
        }

        if (len > data.length) {
            return null;
        }

        // SM4是16字节的分组加密
        int byteLen = (len + 15) / 16 * 16;
        byte[] inData = new byte[byteLen];
        System.arraycopy(data, 0, inData, 0, len);

        KeyDatabaseSession keyDatabaseSession = new KeyDatabaseSession();
        KeyRecord keyRecord = keyDatabaseSession.findByIndex(keyIdx);
        keyDatabaseSession.close();

        if (keyRecord == null) {
            return null;
        }
        // Key存在，继续逻辑
        byte[] desResult = new byte[byteLen];
        int realIdx;
        if (keyType == KeyType2.MACKEY) {
            realIdx = keyRecord.getMacKeyIndex();
        } else if (keyType == KeyType2.TDKEY) {
            realIdx = keyRecord.getTdKeyIndex();
        } else if (keyType == KeyType2.PINKEY) {
            realIdx = keyRecord.getPinKeyIndex();
        } else {
            realIdx = keyRecord.getWorkKeyIndex();
        }
        Logger2.debug("readIdx {}", realIdx);

        int[] errCode = new int[1];
        int ret = -1;

        Ddi.ddi_innerkey_open();

        // Any mode other than CBC is handled as ECB here.
        if (blockMode != PinBlockMode.CBC) {
            int i;
            for (i = 0; i < (byteLen + BUFFER_SIZE - 1) / BUFFER_SIZE; i++) {
                int subLen = BUFFER_SIZE;
                int off = i * subLen;                               // 偏移量
                if ((off + BUFFER_SIZE) > byteLen) {                // 最后一段不足BUFFER_SIZE，取剩余长度
                    subLen = byteLen - off;
                }

                byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);
                byte[] processedData = new byte[subLen];
                if (cipherMode == CipherMode.ENCRYPT) {
                    ret = Ddi.ddi_innerkey_nes_sm4_encrypt(1, realIdx, (byte) 0, null,
                            sourceData, subLen, processedData, errCode);
                } else {
                    ret = Ddi.ddi_innerkey_nes_sm4_decrypt(1, realIdx, 0, (byte) 0, null,
                            sourceData, subLen, processedData, errCode);
                }
                if (ret != 0) {
                    break;
                }
                System.arraycopy(processedData, 0, desResult, off, subLen);
            }
        } else { // PinBlockMode.CBC
            // CBC uses iv for the first chunk and then the last 16 bytes of the previous output
            // chunk.
            byte[] tempVector = iv;
            for (int i = 0; i < (byteLen + BUFFER_SIZE - 1) / BUFFER_SIZE; i++) {
                int subLen = BUFFER_SIZE;
                int off = i * subLen;                               // 偏移量
                if ((off + BUFFER_SIZE) > byteLen) {                // 最后一段不足BUFFER_SIZE，取剩余长度
                    subLen = byteLen - off;
                }
                byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);
                byte[] processedData = new byte[subLen];
                if (cipherMode == CipherMode.ENCRYPT) {
                    ret = Ddi.ddi_innerkey_nes_sm4_encrypt(1, realIdx, (byte) 1, tempVector,
                            sourceData, subLen, processedData, errCode);
                } else {
                    ret = Ddi.ddi_innerkey_nes_sm4_decrypt(1, realIdx, 0, (byte) 1, tempVector,
                            sourceData, subLen, processedData, errCode);
                }
                if (ret != 0) {
                    break;
                }
                System.arraycopy(processedData, 0, desResult, off, subLen);
                // 更新iv
                tempVector = Arrays.copyOfRange(processedData, subLen - 16, subLen);
            }
            iv = null;
        }
        Ddi.ddi_innerkey_close();

        if (ret != 0) {
            return null;
        }

        return desResult;
    }

    /**
     * Encrypts with the master key at mKeyIdx, padded to 8-byte blocks. When no database record
     * exists, the device slot is checked and recorded first.
     */
    private byte[] encryptByMasterKey(int mKeyIdx, byte[] data, int len) {
        if (null == data) {
            return null;
        }

        try {
            if (data.length == 0) {
                return null;
            }

            if (len > data.length) {
                return null;
            }

            int BUFFER_SIZE_PIN = 512;
            int byteLen = (len + 7) / 8 * 8;
            byte[] inData = new byte[byteLen];
            System.arraycopy(data, 0, inData, 0, len);

            Logger2.debug("encryptByMKey mKeyIdx {}", mKeyIdx);
            KeyDatabaseSession keyDatabaseSession = new KeyDatabaseSession();
            KeyRecord keyRecord = keyDatabaseSession.findByIndex(mKeyIdx);

            boolean useIdx2 = false;
            // No record: only with innerKeyEnabled is the device asked about the index via Ddi.a.
            // A zero result lets the index be used and stored.
            if (keyRecord == null) {
                if (!innerKeyEnabled) {
                    keyDatabaseSession.close();
                    return null;
                }

                Ddi.ddi_innerkey_open();
                int ret = Ddi.a(0, mKeyIdx);
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    return null;
                }

                Logger2.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                // Stored so that later lookups of mKeyIdx find a record and skip the device check.
                keyRecord = new KeyRecord(mKeyIdx, mKeyIdx, 0);
                keyDatabaseSession.insert(keyRecord);
                keyDatabaseSession.close();
            }

            // An encFlag of 1 switches the first argument of the encrypt calls from 0 to 1.
            if (keyRecord.getEncFlag() == 1) {
                useIdx2 = true;
            }

            Logger2.debug("encryptByMKey mKeyRealIdx {}", keyRecord.getRealIndex());
            byte[] desResult = new byte[byteLen];
            int ret = -1;

            // Older interface: blockMode and iv have no effect here, and every chunk goes through
            // ddi_innerkey_encrypt.
            if (!innerKeyEnabled) {
                Ddi.ddi_innerkey_open();

                for (int i = 0; i < (byteLen + BUFFER_SIZE_PIN - 1) / BUFFER_SIZE_PIN; i++) {
                    int subLen = BUFFER_SIZE_PIN;
                    int off = i * subLen;                               // 偏移量
                    if ((off + BUFFER_SIZE_PIN) > byteLen) {                // 最后一段不足BUFFER_SIZE_PIN，取剩余长度
                        subLen = byteLen - off;
                    }
                    byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);
                    byte[] processedData = new byte[subLen];
                    ret = Ddi.ddi_innerkey_encrypt(useIdx2 ? 1 : 0, keyRecord.getRealIndex(), subLen, sourceData, processedData);

                    if (ret != 0) {
                        break;
                    }

                    System.arraycopy(processedData, 0, desResult, off, subLen);
                }

                Ddi.ddi_innerkey_close();
            } else {
                Ddi.ddi_innerkey_open();
                // Any mode other than CBC is encrypted as ECB.
                if (blockMode != PinBlockMode.CBC) {
                    for (int i = 0; i < (byteLen + BUFFER_SIZE_PIN - 1) / BUFFER_SIZE_PIN; i++) {
                        int subLen = BUFFER_SIZE_PIN;
                        int off = i * subLen;                               // 偏移量
                        if ((off + BUFFER_SIZE_PIN) > byteLen) {                // 最后一段不足BUFFER_SIZE_PIN，取剩余长度
                            subLen = byteLen - off;
                        }
                        byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);
                        byte[] processedData = new byte[subLen];
                        //ecb加密
                        ret = Ddi.ddi_innerkey_des_encrypt(useIdx2 ? 1 : 0, keyRecord.getRealIndex(), 0, null, sourceData, subLen, processedData);
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(processedData, 0, desResult, off, subLen);
                    }

                } else { // PinBlockMode.CBC
                    // CBC chaining takes the last 8 ciphertext bytes of each chunk as the next IV.
                    // iv is then cleared.
                    byte[] tempVector = iv;
                    for (int i = 0; i < (byteLen + BUFFER_SIZE_PIN - 1) / BUFFER_SIZE_PIN; i++) {
                        int subLen = BUFFER_SIZE_PIN;
                        int off = i * subLen;                               // 偏移量
                        if ((off + BUFFER_SIZE_PIN) > byteLen) {                // 最后一段不足BUFFER_SIZE_PIN，取剩余长度
                            subLen = byteLen - off;
                        }
                        byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);
                        byte[] processedData = new byte[subLen];
                        ret = Ddi.ddi_innerkey_des_encrypt(useIdx2 ? 1 : 0, keyRecord.getRealIndex(), 1, tempVector, sourceData, subLen, processedData);
                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(processedData, 0, desResult, off, subLen);
                        // 更新iv
                        tempVector = Arrays.copyOfRange(processedData, subLen - 8, subLen);
                    }
                    iv = null;
                }
                Ddi.ddi_innerkey_close();
            }

            if (ret != 0) {
                return null;
            }

            return desResult;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            return null;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * SM4 master key encryption, padded to 16-byte blocks. Returns null unless innerKeyEnabled.
     */
    private byte[] encryptByMasterKeySm4(int mKeyIdx, byte[] data, int len) {
        try {
            if (!innerKeyEnabled) {
                return null;
            }

            if (data == null) {
                return null;
            }

            if (data.length == 0) {
                return null;
            }

            if (len > data.length) {
                return null;
            }

            int BUFFER_SIZE_SM4 = 512;
            // SM4是16字节的分组加密
            int byteLen = (len + 15) / 16 * 16;
            byte[] inData = new byte[byteLen];
            System.arraycopy(data, 0, inData, 0, len);

            Logger2.debug("encryptByMKey mKeyIdx {}", mKeyIdx);
            KeyDatabaseSession keyDatabaseSession = new KeyDatabaseSession();
            KeyRecord keyRecord = keyDatabaseSession.findByIndex(mKeyIdx);

            if (keyRecord == null) {
                if (!innerKeyEnabled) {
                    keyDatabaseSession.close();
                    return null;
                }

                Ddi.ddi_innerkey_open();
                int ret = Ddi.a(0, mKeyIdx);
                Logger2.debug("ddi_innerkey_ioctl_key_check {}", ret);
                Ddi.ddi_innerkey_close();
                if (ret != 0) {
                    return null;
                }

                Logger2.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                keyRecord = new KeyRecord(mKeyIdx, mKeyIdx, 0);
                keyDatabaseSession.insert(keyRecord);
                keyDatabaseSession.close();
            }

            Logger2.debug("encryptByMKey mKeyRealIdx {}", keyRecord.getRealIndex());
            int ret = -1;
            byte[] desResult = new byte[byteLen];
            int[] errCode = new int[1];

            Ddi.ddi_innerkey_open();

            // Only ECB and CBC are handled. Any other mode leaves ret at -1 and returns null.
            if (blockMode == PinBlockMode.ECB) {
                for (int i = 0; i < (byteLen + BUFFER_SIZE_SM4 - 1) / BUFFER_SIZE_SM4; i++) {
                    int subLen = BUFFER_SIZE_SM4;
                    int off = i * subLen;                               // 偏移量
                    if ((off + BUFFER_SIZE_SM4) > byteLen) {                // 最后一段不足BUFFER_SIZE_SM4，取剩余长度
                        subLen = byteLen - off;
                    }

                    byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);
                    byte[] processedData = new byte[subLen];
                    ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyRecord.getRealIndex(), (byte) 0, null,
                            sourceData, subLen, processedData, errCode);

                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(processedData, 0, desResult, off, subLen);
                }
            } else if (blockMode == PinBlockMode.CBC) {
                // The next chunk's IV is the last 16 bytes of this chunk's output. iv is cleared
                // afterwards.
                byte[] tempVector = iv;
                for (int i = 0; i < (byteLen + BUFFER_SIZE_SM4 - 1) / BUFFER_SIZE_SM4; i++) {
                    int subLen = BUFFER_SIZE_SM4;
                    int off = i * subLen;                               // 偏移量
                    if ((off + BUFFER_SIZE_SM4) > byteLen) {                // 最后一段不足BUFFER_SIZE_SM4，取剩余长度
                        subLen = byteLen - off;
                    }
                    byte[] sourceData = Arrays.copyOfRange(inData, off, off + subLen);
                    byte[] processedData = new byte[subLen];
                    ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyRecord.getRealIndex(), (byte) 1, tempVector,
                            sourceData, subLen, processedData, errCode);
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(processedData, 0, desResult, off, subLen);
                    // 更新iv
                    tempVector = Arrays.copyOfRange(processedData, subLen - 16, subLen);
                }
                iv = null;
            }

            Ddi.ddi_innerkey_close();

            if (ret != 0) {
                return null;
            }

            return desResult;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            return null;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    private void openKeypad() {
        Ddi.ddi_key_open();
        // Clear keys still queued in the driver before starting a fresh PinBuffer, so earlier
        // presses do not enter the new input.
        Ddi.ddi_key_clear();
        pinBuffer = new PinBuffer();
    }

    private void closeKeypad() {
        Ddi.ddi_key_close();
        // Read the field once so the null check and cancel act on the same Timer, and the field is
        // cleared after cancelling.
        Timer currentTimer = timer;
        if (currentTimer != null) {
            currentTimer.cancel();
            timer = null;
        }
    }

    private void beep() {
        // Creation is under the lock, so only one BeeperImpl is made. None is made when the
        // feature switch reports no beeper.
        synchronized (this) {
            if (beeper == null && FeatureSwitch.isBeeperSupported()) {
                beeper = new BeeperImpl();
            }
        }
        // The beep itself runs outside the lock on a local copy of the field.
        BeeperImpl currentBeeper = beeper;
        if (currentBeeper != null) {
            currentBeeper.beep(40);
        }
    }
}
