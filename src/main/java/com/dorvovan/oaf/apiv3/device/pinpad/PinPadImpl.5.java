package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtil;
import com.dorvovan.common.Logger2;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.AukDataParam;
import com.xinguodu.pincontrol.PinControl;
import com.dorvovan.oaf.apiv3.device.pinpad.KeyDatabaseSession;
import com.dorvovan.oaf.apiv3.device.pinpad.KeyRecord;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

/**
 * Keys are held either inside the device, tracked by a database of master-to-slot records, or by
 * an external handler when keySource is EXTERNAL. A null keySource follows the internal path.
 */
class PinPadImpl implements PinPad  {

    private boolean initialized;
    private PinControl pinControl = null;
    private Timer timer;
    private boolean innerKeyEnabled = false;

    private EncryptAlgorithm algorithm = EncryptAlgorithm.DES;

    private KeySourceEnum keySource;

    private KeyAlgorithmType dukptAlgorithm = KeyAlgorithmType.DES;

    private DukptAesKeyType dukptKeyType = null;
    private PinBlockMode cipherMode = PinBlockMode.ECB;

    /**
     * This IV is consumed by one CBC call in cryptData and then set to null.
     */
    private byte[] iv;
    private PinPadKeyManager externalHandler;

    /**
     * 密钥写入接口函数实现
     *
     * @param kekIndex       KEK索引
     * @param keyData        写入密钥的密文数据
     * @param keyDataLen     写入密钥的密文数据长度
     * @param mKeyIndex      主密钥索引
     * @param keyTypeEnum    密钥类型标识
     * @param algorithmEnum  写入密钥时算法标识
     * @return 0成功，其余为错误码
     */
    @Override
    public int writeWorkKey(int kekIndex, byte[] keyData, int keyDataLen, int mKeyIndex, KeyTypeEnum keyTypeEnum, WorkKeyAlgorithmEnum algorithmEnum) {
        if (keyData == null || keyData.length <= 0 || mKeyIndex < 0 || kekIndex < 0) {
            return -2;
        }

        // The ciphertext length must be at least 8, a multiple of 8 and no longer than the array.
        // For example, 16 passes while 12 or 4 returns -7008.
        if(keyDataLen < 8) {
            return -7008;
        }

        if((keyDataLen % 8) > 0) {
            return -7008;
        }

        if(keyDataLen > keyData.length) {
            return -7008;
        }

        if (mKeyIndex >= KeyIndexHelper.MAX_PIN_LENGTH) {
            return -7002;
        }

        // A master key cannot be used to decrypt a work key into itself.
        if (kekIndex == mKeyIndex) {
            return -7002;
        }

        try {
            Logger2.debug("writeWKeyByKek, kekIdx:{} keyData:{} keyDataLen:{} tmkIndex:{} keyType:{} algorithmEnum:{}"
                    , kekIndex, ByteUtil.toHexString(keyData), keyDataLen, mKeyIndex, keyTypeEnum, algorithmEnum);

            KeyDatabaseSession dbSession = new KeyDatabaseSession();
            KeyRecord keyRecord = dbSession.query(mKeyIndex);
            if(keyRecord == null) {
                if(!innerKeyEnabled) {
                    dbSession.close();
                    return -7001;
                }
                // A master key in the hardware slot but with no database row is adopted here. Its
                // row maps the index to itself as the real master index, the same way hasKey does.
                Ddi.ddi_innerkey_open();
                int re = Ddi.checkInnerKey(0, mKeyIndex);
                Ddi.ddi_innerkey_close();
                if(re != 0) {
                    dbSession.close();
                    return -7001;
                }
                Logger2.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIndex);
                keyRecord = new KeyRecord(mKeyIndex, mKeyIndex, 0);
                dbSession.save(keyRecord);
            }

            Logger2.debug("writeWKey mKeyIdx {} realmKeyIdx {}", mKeyIndex, keyRecord.getRealMasterKeyIndex());
            int res;
            if(!innerKeyEnabled) {
                Logger2.error("不支持新接口");
                return -1;
            }
            // Each master key index owns four consecutive work-key slots: MAC at index*4, PIN at
            // +1, TD at +2 and every other type at +3. For example, master key 3 gives slots 12,
            // 13, 14 and 15. cryptWithKey, deleteKey, hasKeyOfType and format find these slots
            // through the saved record, so changing this layout makes existing records point at
            // the wrong slots.
            int idx = mKeyIndex * 4;
            if (keyTypeEnum == KeyTypeEnum.MACKEY) {
                keyRecord.setMacKeyIndex(idx);
                Logger2.debug("wKey is tak,idx {}", idx);
            } else if (keyTypeEnum == KeyTypeEnum.PINKEY) {
                idx++;
                keyRecord.setPinKeyIndex(idx);
                Logger2.debug("wKey is tpk,idx {}", idx);
            } else if (keyTypeEnum == KeyTypeEnum.TDKEY) {
                idx = idx + 2;
                keyRecord.setTdKeyIndex(idx);
                Logger2.debug("wKey is tdk,idx {}", idx);
            } else {
                idx = idx + 3;
                keyRecord.setEncryptionKeyIndex(idx);
                Logger2.debug("wKey is tek,idx {}", idx);
            }

            res = KekKeyLoader.loadWorkKey(kekIndex, keyData, keyDataLen, idx, algorithmEnum);

            if (res == 0) {
                // The record is saved only after the hardware load succeeds, so its slot indexes
                // only name work keys that were actually written.
                dbSession.save(keyRecord);
                //返回成功
                dbSession.close();
               return 0;
            } else {
                //返回失败
                dbSession.close();
                return -1;
            }
        } catch (Exception |NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 获取KCV
     */
    @Override
    public byte[] getKeyCheckValue(int mKeyIndex, KeyTypeEnum keyTypeEnum) {
        // An out-of-range index, or a failed encryption, gives null instead of a partial check
        // value.
        if (mKeyIndex < 0 || keyTypeEnum == null) {
            return null;
        }

        try {
            //校验KEY索引
            if (mKeyIndex >= KeyIndexHelper.MAX_PIN_LENGTH) {
                return null;
            }

            byte[] buf = new byte[16];

            //加密16字节全零数据，取前4字节作为KCV
            byte[] checkValue = cryptByAlgMode(mKeyIndex, keyTypeEnum, buf, buf.length, CipherModeEnum.ENCRYPT);
            if (checkValue == null) {
                return null;
            }

            byte[] kcv = Arrays.copyOfRange(checkValue, 0, 4);

            return kcv;
        } catch (Exception |NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 使用密钥信息获取密钥并且加解密数据
     *
     * @param keyIndex   密钥索引
     * @param keyTypeEnum  密钥类型枚举
     * @param indata     待加解密数据
     * @param nDatalen   待加解密数据长度
     * @param cipherModeEnum  加解密方式
     */
    @Override
    public byte[] cryptByAlgMode(int keyIndex, KeyTypeEnum keyTypeEnum, byte[] indata, int nDatalen, CipherModeEnum cipherModeEnum) {
        Logger2.debug("algMode {}", algorithm);
        // SM4 is routed to tdesCrypt as written. DUKPT and other algorithms produce null.
        switch (algorithm) {
            case DES:
                return desCrypt(keyIndex, keyTypeEnum, indata, nDatalen, cipherModeEnum);
            case SM4:
                return tdesCrypt(keyIndex, keyTypeEnum, indata, nDatalen, cipherModeEnum);
            case AES:
                return aesProcess(keyIndex, keyTypeEnum, indata, nDatalen, cipherModeEnum);

        }
        return null;
    }

    @Override
    public byte[] cryptData(int keyIdx, byte[] data, int dataSize, KeyRangeEnum keyRangeEnum, CipherModeEnum cipherModeEnum) {
        // Key indexes above 9 are rejected, and dataSize must be positive and fit inside data.
        if (keyIdx > 9 || data == null || data.length < dataSize || dataSize <= 0 ||
                keyRangeEnum == null || cipherModeEnum == null)
            return null;
        // Data is zero-padded up to a multiple of 8. For example, dataSize 13 gives a 16-byte
        // buffer and a 16-byte result.
        int len = ((dataSize + 7) / 8) * 8;
        byte[] buf = new byte[len];
        System.arraycopy(data, 0, buf, 0, dataSize);
        // The device expects 1 for encrypt and 0 for decrypt. Only DES (algMode 0) and SM4
        // (algMode 3) are accepted; any other algorithm returns null.
        int mode = cipherModeEnum == CipherModeEnum.ENCRYPT ? 1 : 0;  //0:解密,1:加密
        int algMode;
        switch (algorithm) {
            case DES:
                algMode = 0;
                break;
            case SM4:
                algMode = 3;    //3:SM4通用数据处理
                break;
            default:
                return null;
        }

        int pinFlag;
        // KEY_ALL maps to 0, KEY_FIRST to 1, and every other range to 2.
        switch (keyRangeEnum) {
            case KEY_ALL:
                pinFlag = 0;
                break;
            case KEY_FIRST:
                pinFlag = 1;
                break;
            default:
                pinFlag = 2;
                break;
        }

        int ret;
        byte[] out = new byte[len];
        Ddi.ddi_innerkey_open();
        // In CBC mode the whole padded buffer goes through one call so the chain is unbroken. The
        // IV is cleared afterwards, so it applies to a single call only.
        if (cipherMode == PinBlockMode.CBC) {
            ret = Ddi.ddi_auk_data_process((byte) mode, (byte) algMode, (byte) keyIdx,
                    pinFlag, cipherModeCode(cipherMode), iv, buf, len, out);
            iv = null;
        } else {
            ret = -1;
            //分块处理
            for (int i = 0; i < (len + 511) / 512; i++) {
                int offset = i * 512;
                int size = offset + 512 > len ? len - offset : 512;
                byte[] temp = Arrays.copyOfRange(buf, offset, offset + size);
                byte[] tempOut = new byte[size];
                ret = Ddi.ddi_auk_data_process((byte) mode, (byte) algMode, (byte) keyIdx,
                        pinFlag, (byte) 0, null, temp, size, tempOut);
                if (ret != 0)
                    break;
                System.arraycopy(tempOut, 0, out, offset, size);
            }
        }
        Ddi.ddi_innerkey_close();
        if (ret != 0) {
            return null;
        }
        return out;
    }

    /**
     * 使用工作密钥加解密
     *
     * @param keyIndex   密钥索引
     * @param keyTypeEnum  密钥类型
     * @param indata     待加解密数据
     * @param nDatalen   待加解密数据长度
     * @param keyRangeEnum  密钥范围标志
     * @param cipherModeEnum  加解密方式
     */
    @Override
    public byte[] cryptWithKey(int keyIndex, KeyTypeEnum keyTypeEnum, byte[] indata, int nDatalen, KeyRangeEnum keyRangeEnum, CipherModeEnum cipherModeEnum) {
        if (keySource == KeySourceEnum.EXTERNAL) {
            return externalHandler.desWithWorkKey(keyIndex, keyTypeEnum, indata, nDatalen, keyRangeEnum, cipherModeEnum);
        }
        // KEY_ALL is handed to desCrypt before any argument check here, so only the partial-range
        // path is validated below.
        if (keyRangeEnum == KeyRangeEnum.KEY_ALL) {
            return desCrypt(keyIndex, keyTypeEnum, indata, nDatalen, cipherModeEnum);
        }
        if (indata == null || indata.length == 0 || keyIndex < 0 || keyRangeEnum == null || cipherModeEnum == null) {
            return null;
        }
        if (nDatalen > indata.length) {
            return null;
        }
        //补齐为8的倍数
        int len = ((nDatalen + 7) / 8) * 8;
        byte[] buf = new byte[len];
        System.arraycopy(indata, 0, buf, 0, nDatalen);
        KeyRecord record;
        KeyDatabaseSession dbSession = new KeyDatabaseSession();
        record = dbSession.query(keyIndex);
        dbSession.close();
        if (record == null) {
            return null;
        }

        int ret;
        byte[] out = new byte[len];
        int realIdx;
        //默认使用加密密钥
        if (keyTypeEnum == KeyTypeEnum.MACKEY) {
            realIdx = record.getMacKeyIndex();
        } else if (keyTypeEnum == KeyTypeEnum.TDKEY) {
            realIdx = record.getTdKeyIndex();
        } else if (keyTypeEnum == KeyTypeEnum.PINKEY) {
            realIdx = record.getPinKeyIndex();
        } else {
            realIdx = record.getEncryptionKeyIndex();
        }
        Logger2.debug("realIdx {}", realIdx);
        ret = -1;
        Ddi.ddi_innerkey_open();

        //分块处理
        for (int i = 0; i < (len + 511) / 512; i++) {
            int offset = i * 512;
            int size = offset + 512 > len ? len - offset : 512;
            byte[] temp = Arrays.copyOfRange(buf, offset, offset + size);
            AukDataParam param = new AukDataParam();
            param.setData(temp);
            param.setDataLength(size);
            // KEY_FIRST maps to range 0 and every other range to 1. Key type 1 addresses work-key
            // slots, matching the type 1 used when checking or deleting work keys.
            param.setKeyRange(keyRangeEnum == KeyRangeEnum.KEY_FIRST ? 0 : 1);
            param.setKeyType(1);
            param.setKeyIndex(realIdx);
            if (cipherModeEnum == CipherModeEnum.ENCRYPT) {
                ret = Ddi.aukEncrypt(param);
            } else {
                ret = Ddi.aukDecrypt(param);
            }
            if (ret != 0)
                break;
            System.arraycopy(param.getResult(), 0, out, offset, size);
        }
        Ddi.ddi_innerkey_close();

        if (ret != 0) {
            return null;
        }

        return out;
    }

    @Override
    public byte[] getMac(int keyIdx, MacModeEnum modeEnum, byte[] data) {
        // DES and SM4 both use the whole-key MAC. DUKPT always computes the MAC as a
        // request-direction message.
        switch (algorithm) {
            case DES:
                return getMacByMode(keyIdx, modeEnum, KeyRangeEnum.KEY_ALL, data);
            case SM4:
                return getMacByMode(keyIdx, modeEnum, KeyRangeEnum.KEY_ALL, data);
            case DUKPT:
                return getDukptMac(keyIdx, modeEnum, MessageDirectionEnum.REQUEST, data);
            default:
                return null;
        }
    }

    @Override
    public byte[] getMacByMode(int mKeyIndex, MacModeEnum macModeEnum, KeyRangeEnum keyTypeEnum, byte[] data) {
        if (data == null || data.length == 0 || mKeyIndex < 0 || keyTypeEnum == null || macModeEnum == null)
            return null;
        try {
            Logger2.debug("getMac mKeyIdx {} dataLength {}", mKeyIndex, data.length);
            switch (macModeEnum) {
                case MAC9606:
                    switch (algorithm) {
                        case DES:
                            return calcMac9606(mKeyIndex, data, keyTypeEnum);
                        case SM4:
                            return calcMac16(mKeyIndex, data);
                        default:
                            return null;
                    }

                case X919:
                    switch (algorithm) {
                        case DES:
                            return calcX919Mac(mKeyIndex, data);
                        // X9.19 has no SM4 variant, so this returns null.
                        case SM4:
                            Logger2.debug("SM4 not support x919");
                            return null;
                        case DUKPT:
                            return getDukptMac(mKeyIndex, macModeEnum, MessageDirectionEnum.REQUEST, data);
                        default:
                            return null;
                    }
                case ECB:
                    switch (algorithm) {
                        case DES:
                            return aesProcessEcb(mKeyIndex, data, keyTypeEnum);
                        case SM4:
                            // SM4 ECB and CBC MACs need the inner-key interface. Without it they
                            // return null instead of falling back.
                            if (!innerKeyEnabled)
                                return null;
                            return calculateEcbMac16(mKeyIndex, data);
                        case DUKPT:
                            return getDukptMac(mKeyIndex, macModeEnum, MessageDirectionEnum.REQUEST, data);
                        default:
                            return null;
                    }

                case CBC:
                    switch (algorithm) {
                        case DES:
                            return calculateCbcMac8(mKeyIndex, data, keyTypeEnum);
                        case SM4:
                            if (!innerKeyEnabled)
                                return null;
                            return calculateCbcMac16(mKeyIndex, data);
                        case DUKPT:
                            return getDukptMac(mKeyIndex, macModeEnum, MessageDirectionEnum.REQUEST, data);
                        default:
                            return null;
                    }
                default:
                    return null;
            }
        } catch (Exception |NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public byte[] getDukptMac(int dukptKeyIdx, MacModeEnum macModeEnum, MessageDirectionEnum messageDirectionEnum, byte[] data) {
        if (!innerKeyEnabled)
            return null;
        if (dukptKeyIdx > 19 || data == null || dukptKeyIdx < 0
                || macModeEnum == null || messageDirectionEnum == null) {
            return null;
        }

        int type = 0;
        int index = dukptKeyIdx;
        // Indexes 0-9 use DUKPT type 0 and 10-19 use type 1, rebased to 0-9. For example, 13
        // becomes type 1, index 3. The AES path below receives the unsplit index instead.
        if (dukptKeyIdx >= 10) {
            type = 1;
            index -= 10;
        }

        // In an AES DUKPT setup a key type must have been set, otherwise no MAC is produced.
        if (dukptAlgorithm == KeyAlgorithmType.AES) {    //aes环境
            DukptAesKeyType keyType = dukptKeyType;
            if (keyType != null) {
                return DukptCrypto.calculateMac(dukptKeyIdx, messageDirectionEnum, data, macModeEnum, keyType);
            } else {
                Logger2.debug("dukptAESGenerateKeyTypeEnum is null");
                return null;
            }
        }

        //MAC类型:4:CBC计算 5:X9.19计算 其余为3
        int mode = 3;
        switch (macModeEnum) {
            case CBC:
                mode = 4;
                break;
            case X919:
                mode = 5;
                break;
        }
        int io = messageDirectionEnum == MessageDirectionEnum.RESPONSE ? 1 : 0;
        // The DUKPT MAC result is always 8 bytes.
        byte[] mac = new byte[8];
        Ddi.ddi_dukpt_open();
        Logger2.debug("alg {},mode {}", mode, io);
        int ret = Ddi.ddi_dukpt_get_mac((byte) type, index, mode, io, data, data.length, mac);
        Ddi.ddi_dukpt_close();
        if (ret != 0) {
            return null;
        }
        return mac;
    }

    @Override
    public byte[] encryptData(int mKeyIndex, byte[] data, int dataLength) {
        // An external key source receives the currently selected algorithm, so switching
        // algorithms also changes what the handler is asked to do.
        if (keySource == KeySourceEnum.EXTERNAL) {
            return externalHandler.cryptWithMasterKey(mKeyIndex, data, dataLength, algorithm, CipherModeEnum.ENCRYPT);
        }
        switch (algorithm) {
            case DES:
                return encryptDes(mKeyIndex, data, dataLength);
            case SM4:
                return encryptSm4(mKeyIndex, data, dataLength);
            default:
                return null;
        }
    }

    /**
     * 删除主密钥
     *
     * @param mKeyIndex 主密钥索引
     */
    @Override
    public boolean deleteMasterKey(int mKeyIndex) {
        if (mKeyIndex < 0)
            return false;
        // The database row is always removed first. With inner keys the result reflects only the
        // hardware deletion; otherwise it is true when at least one row was deleted.
        try {
            KeyDatabaseSession dbSession = new KeyDatabaseSession();
            int res = dbSession.delete(mKeyIndex);
            dbSession.close();
            boolean ret;
            if (innerKeyEnabled) {
                Ddi.ddi_innerkey_open();
                ret = Ddi.ddi_innerkey_delete_key(0, mKeyIndex) == 0;
                Ddi.ddi_innerkey_close();
                return ret;
            }
            return res > 0;
        } catch (Exception |NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean deleteKey(int keyIdx, KeyTypeEnum keyTypeEnum) {
        if (keyIdx < 0)
            return false;
        try {
            KeyDatabaseSession dbSession = new KeyDatabaseSession();
            KeyRecord record = dbSession.query(keyIdx);
            boolean ret = false;
            // Work keys are deleted only through the inner-key interface. A key type not listed
            // below leaves the result false.
            if (!innerKeyEnabled)
                return false;
            Ddi.ddi_innerkey_open();
            if (keyTypeEnum == KeyTypeEnum.MACKEY) {
                ret = Ddi.ddi_innerkey_delete_key(1, record.getMacKeyIndex()) == 0;
            } else if (keyTypeEnum == KeyTypeEnum.PINKEY) {
                ret = Ddi.ddi_innerkey_delete_key(1, record.getPinKeyIndex()) == 0;
            } else if (keyTypeEnum == KeyTypeEnum.ENCRYPTIONKEY) {
                ret = Ddi.ddi_innerkey_delete_key(1, record.getEncryptionKeyIndex()) == 0;
            } else if (keyTypeEnum == KeyTypeEnum.TDKEY) {
                ret = Ddi.ddi_innerkey_delete_key(1, record.getTdKeyIndex()) == 0;
            }
            dbSession.close();
            Ddi.ddi_innerkey_close();
            return ret;
        } catch (Exception |NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 判断相应密钥是否存在。
     *
     * @param mKeyIndex 主密钥索引
     */
    @Override
    public boolean hasKey(int mKeyIndex) {
        if (mKeyIndex < 0) {
            return false;
        }
        try {
            // Internally, an existing database row counts as present without checking the
            // hardware.
            if (keySource != KeySourceEnum.EXTERNAL) {
                KeyDatabaseSession dbSession = new KeyDatabaseSession();
                KeyRecord keyRecord = dbSession.query(mKeyIndex);

                if (keyRecord != null) {
                    return true;
                }
                if (!innerKeyEnabled) {
                    dbSession.close();
                    return false;
                }
                Ddi.ddi_innerkey_open();
                int re = Ddi.checkInnerKey(0, mKeyIndex);
                Ddi.ddi_innerkey_close();
                if (re != 0) {
                    return false;
                }
                keyRecord = new KeyRecord(mKeyIndex, mKeyIndex, 0);
                dbSession.save(keyRecord);
                dbSession.close();
                return true;
            } else {
                // An external key is treated as present when the handler can encrypt a 16-byte
                // block with it using DES.
                byte[] buf = new byte[16];
                byte[] out = externalHandler.cryptWithMasterKey(mKeyIndex, buf, buf.length, EncryptAlgorithm.DES, CipherModeEnum.ENCRYPT);
                return out != null;
            }
        } catch (Exception |NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean hasKeyOfType(int keyIdx, KeyTypeEnum keyTypeEnum) {
        if (keyIdx < 0 || keyTypeEnum == null)
            return false;
        try {
            // An external work key is probed by encrypting a 16-byte block over the whole key.
            if (keySource == KeySourceEnum.EXTERNAL) {
                byte[] buf = new byte[16];
                byte[] out = externalHandler.desWithWorkKey(keyIdx, keyTypeEnum, buf, buf.length, KeyRangeEnum.KEY_ALL, CipherModeEnum.ENCRYPT);
                return out != null;
            }
            int ret = -1;
            KeyDatabaseSession dbSession = new KeyDatabaseSession();
            KeyRecord record = dbSession.query(keyIdx);
            dbSession.close();
            if (record == null) {
                return false;
            }
            Ddi.ddi_innerkey_open();
            // Any other key type leaves ret at -1, so the answer is false.
            switch (keyTypeEnum) {
                case PINKEY:
                    //校验pin密钥
                    ret = Ddi.checkInnerKey(1, record.getPinKeyIndex());
                    break;

                case MACKEY:
                    //校验mac密钥
                    ret = Ddi.checkInnerKey(1, record.getMacKeyIndex());
                    break;

                case TDKEY:
                    //校验td密钥
                    ret = Ddi.checkInnerKey(1, record.getTdKeyIndex());
                    break;

                case ENCRYPTIONKEY:
                    //校验ENCRYPTION密钥
                    ret = Ddi.checkInnerKey(1, record.getEncryptionKeyIndex());
                    break;
            }
            Ddi.ddi_innerkey_close();
            if (ret == 0)
                return true;
        } catch (Exception |NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean format() {
        try {
            KeyDatabaseSession dbSession = new KeyDatabaseSession();
            if (innerKeyEnabled) {
                List<KeyRecord> keyRecords = dbSession.queryAll();
                if (keyRecords != null) {
                    Ddi.ddi_innerkey_open();
                    // Both the master index and the real master index are deleted, along with all
                    // four work-key slots of each record. Individual delete results are not
                    // checked.
                    for (KeyRecord i : keyRecords) {
                        Logger2.debug("del mkey idx {},{}", i.getMasterKeyIndex(), i.getRealMasterKeyIndex());
                        Ddi.ddi_innerkey_delete_key(0, i.getMasterKeyIndex());
                        Ddi.ddi_innerkey_delete_key(0, i.getRealMasterKeyIndex());
                        Ddi.ddi_innerkey_delete_key(1, i.getMacKeyIndex());
                        Ddi.ddi_innerkey_delete_key(1, i.getTdKeyIndex());
                        Ddi.ddi_innerkey_delete_key(1, i.getEncryptionKeyIndex());
                        Ddi.ddi_innerkey_delete_key(1, i.getPinKeyIndex());
                    }
                    Ddi.ddi_innerkey_close();
                }
            }
            // The database is cleared even without inner-key support, and true reports only that
            // this step finished.
            dbSession.clear();
            dbSession.close();
            return true;
        } catch (Exception |NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }
}
