package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtil;
import com.dorvovan.common.Logger2;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;
import com.dorvovan.oaf.apiv3.device.pinpad.KeyDatabaseSession;
import com.dorvovan.oaf.apiv3.device.pinpad.KeyRecord;

class PinPadImpl implements PinPad {
    private PinControl pinControl = null;
    private Timer timer;

    private boolean initialized;
    private KeySource keySource;
    private PinPadKeyManager externalHandler;
    /**
     * The defaults are DES in ECB mode. Callers must change them before a write for them to take
     * effect.
     */
    private EncryptAlgorithm algorithm = EncryptAlgorithm.DES;
    private PinBlockMode cipherMode = PinBlockMode.ECB;
    private byte[] iv;
    /**
     * When false, the older decrypt-then-save device interface is used, and the device is not
     * asked about keys missing from the database.
     */
    private boolean innerKeyEnabled = false;
    private SessionCrypto session;

    @Override
    public int writeMasterKey(int mKeyIdx, byte[] keyData, int keyDataLen, int decMKeyIdx) {

        if (keyData == null)
            return -2;

        try {
            if (keyData.length <= 0 || mKeyIdx < 0 || decMKeyIdx < 0)
                return -2;
            if (mKeyIdx >= KeyIndexHelper.keyIndexLimit || decMKeyIdx >= KeyIndexHelper.keyIndexLimit)
                return -7002;

            // The length must be at least 8, a multiple of 8, and no more than the array holds.
            // For example, 16 passes, while 12 fails, and 24 with a 16-byte array fails.
            if(keyDataLen < 8)
                return -7008;
            if(keyDataLen%8 >0)
                return -7008;
            if(keyDataLen > keyData.length)
                return -7008;

            Logger2.log("writeMKey cipher keyDataLen {}", keyDataLen);

            if(keySource == KeySource.EXTERNAL) {

                // The external handler receives a copy trimmed to exactly keyDataLen bytes,
                // together with the current algorithm.
                return externalHandler.loadEncryptedMasterKey(mKeyIdx, Arrays.copyOf(keyData, keyDataLen), decMKeyIdx, algorithm);
            }

            KeyDatabaseSession session = new KeyDatabaseSession();

            //缓存的密钥信息
            KeyRecord record = session.findRecord(decMKeyIdx);

            int ret = -1;

            byte[] outdata = null;
            int decMKeyRealIdx = -1;
            // No cached record exists. The device is only asked about the decrypting key when the
            // new interface is enabled. If found, it is cached with its real index equal to the
            // logical index and flag 0.
            if(record == null){
                if(!innerKeyEnabled)
                {
                    session.close();
                    return -7001;
                }

                Ddi.ddi_innerkey_open();
                ret = Ddi.checkKeyExist(0, decMKeyIdx);
                Ddi.ddi_innerkey_close();
                if(ret != 0){
                    session.close();
                    return -7001;
                }
                else
                {
                    //将真实索引插入数据库
                    Logger2.log("底层存在索引为{}的主密钥，插入数据库", decMKeyIdx);
                    decMKeyRealIdx = decMKeyIdx;
                }


                record = new KeyRecord(decMKeyIdx, decMKeyRealIdx, 0);
                session.saveRecord(record);
            }

            if(!innerKeyEnabled)
            {

                //不支持新接口，调用老接口
                if(algorithm == EncryptAlgorithm.SM4){
                    // The old interface has no SM4 path, so SM4 fails here with -1.
                    return -1;
                }

                outdata = new byte[keyDataLen];

                int keyType= 0;
                // A single 8-byte key uses key type 0, and any longer key such as 16 or 24 bytes
                // uses type 1. This type picks the device slot range in
                // KeyIndexHelper.getRealIndex.
                if(keyDataLen == 8){
                    keyType=0;
                }
                else{
                    keyType=1;
                }
                Logger2.log("writeMKey decMKeyIdx {} decMKeyRealIdx {}", decMKeyIdx, record.getRealIndex());

                Ddi.ddi_innerkey_open();

                // The record flag selects the decrypt mode, 1 or 0. The decrypting key is
                // addressed by its real device index, not the caller's index.
                ret = Ddi.ddi_innerkey_decrypt(record.getFlag() == 1 ? 1 : 0, record.getRealIndex(), keyDataLen, keyData,outdata);

                if(ret == 0){
                    //写主密钥到底层
                    int mKeyRealIdx = KeyIndexHelper.getRealIndex(0, keyType, mKeyIdx);
                    Logger2.log("writeMKey mKeyRealIdx {}", mKeyRealIdx);

                    ret = Ddi.saveKey(0, mKeyRealIdx);
                    if(ret == 0){
                        //底层写入成功，更新数据库
                        session.saveRecord(new KeyRecord(mKeyIdx, mKeyRealIdx, 0));
                    }
                }
                session.close();
            }
            else{

                outdata = new byte[keyDataLen];

                int[] cmdIdx = new int[1];
                ret=-1;

                Ddi.ddi_innerkey_open();
                switch (algorithm) {
                    case DES:
                        // The decrypting key is addressed by its real index, while the new master
                        // key goes straight to slot mKeyIdx. That is why the record below stores
                        // mKeyIdx as both indexes.
                        ret = Ddi.ddi_innerkey_des_decrypt(0, record.getRealIndex(), mKeyIdx, getCipherModeCode(cipherMode), iv, keyData, keyDataLen, outdata);
                        // The IV applies to one call only. It is cleared after use so the next
                        // operation starts without it unless the caller sets it again.
                        iv = null;
                        break;
                    case SM4:
                        ret = Ddi.ddi_innerkey_nes_sm4_decrypt(0, record.getRealIndex(), mKeyIdx, getCipherModeCode(cipherMode), iv, keyData, keyDataLen, outdata, cmdIdx);
                        iv = null;
                        break;
                }

                if(ret == 0){
                    //底层写入成功，更新数据库
                    session.saveRecord(new KeyRecord(mKeyIdx, mKeyIdx, 0));
                    session.close();
                }
            }

            // This closes the inner-key device opened in either branch above.
            Ddi.ddi_innerkey_close();

            // Every nonzero device code is reported to the caller as -1.
            return ret == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return -1;
        }
    }


    @Override
    public int writeKek(int kekIdx, byte[] keyData, int keyDataLen, int decMKeyIdx, OneWayFunction algorithm) {

        if (keyData == null)
            return -2;

        try {
            if (keyData.length <= 0 || kekIdx < 0 || decMKeyIdx < 0)
                return -2;
            // A KEK may not be decrypted by the key in its own slot, so equal indexes are rejected
            // as an index error.
            if (kekIdx >= KeyIndexHelper.keyIndexLimit || decMKeyIdx >= KeyIndexHelper.keyIndexLimit || kekIdx == decMKeyIdx)
                return -7002;

            if(keyDataLen < 8)
                return -7008;
            if(keyDataLen%8 >0)
                return -7008;
            if(keyDataLen > keyData.length)
                return -7008;

            Logger2.log("writeKek, kekIdx:{} keyDataLen:{} decMKeyIdx:{} algorithmEnum:{}",
                    kekIdx, keyDataLen, decMKeyIdx, algorithm);


            if(keySource == KeySource.EXTERNAL) {
                // Only the internal key store supports KEK loading. An external source gets -5.
                return -5;
            }

            KeyDatabaseSession session = new KeyDatabaseSession();

            //缓存的密钥信息
            KeyRecord record = session.findRecord(decMKeyIdx);

            int ret = -1;

            int decMKeyRealIdx = -1;
            if(record == null){
                if(!innerKeyEnabled)
                {
                    session.close();
                    return -7001;
                }

                Ddi.ddi_innerkey_open();
                ret = Ddi.checkKeyExist(0, decMKeyIdx);
                Ddi.ddi_innerkey_close();
                if(ret != 0){
                    session.close();
                    return -7001;
                }
                else
                {
                    //将真实索引插入数据库
                    Logger2.log("底层存在索引为{}的主密钥，插入数据库", decMKeyIdx);
                    decMKeyRealIdx = decMKeyIdx;
                }


                record = new KeyRecord(decMKeyIdx, decMKeyRealIdx, 0);
                session.saveRecord(record);
            }

            if(!innerKeyEnabled)
            {
                Logger2.warn("不支持新接口");
                return -1;
            }
            else
            {
                // A failed one-way-function command returns -1 before the database is touched, so
                // the cached records stay unchanged.
                if(PinpadKeyHelper.sendOwfCommand(kekIdx, keyData, keyDataLen, record.getRealIndex(), algorithm) != 0)
                    return -1;

                //底层写入成功，更新数据库
                session.saveRecord(new KeyRecord(kekIdx, kekIdx, 0));
                session.close();
            }

            return 0;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return -1;
        }
    }





    @Override
    public int writeBseedKey(int bSeedKeyIdx, byte[] keyData, int keyDataLen, int kekIdx) {
        if (keyData == null)
            return -2;

        try {
            if (keyData.length <= 0 || bSeedKeyIdx < 0 || kekIdx < 0)
                return -2;
            if (bSeedKeyIdx >= KeyIndexHelper.keyIndexLimit || kekIdx >= KeyIndexHelper.keyIndexLimit || bSeedKeyIdx == kekIdx)
                return -7002;

            if(keyDataLen < 8)
                return -7008;
            if(keyDataLen%8 >0)
                return -7008;
            if(keyDataLen > keyData.length)
                return -7008;

            Logger2.log("writeBseedKey, bseedKeyIndex:{} bseedKeyDataLen:{} kekIndex:{}",
                    bSeedKeyIdx, keyDataLen, kekIdx);

            if(keySource == KeySource.EXTERNAL) {
                return -5;
            }

            int ret = PinpadKeyHelper.writeBseedKey(kekIdx, bSeedKeyIdx, keyData, iv);
            iv = null;
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int writeGkmKey(int gkmKeyIdx, byte[] keyData, int keyDataLen, int kekIdx) {
        if (keyData == null)
            return -2;

        try {
            if (keyData.length <= 0 || gkmKeyIdx < 0 || kekIdx < 0)
                return -2;
            if (gkmKeyIdx >= KeyIndexHelper.keyIndexLimit || kekIdx >= KeyIndexHelper.keyIndexLimit || gkmKeyIdx == kekIdx)
                return -7002;

            if(keyDataLen < 8)
                return -7008;
            if(keyDataLen%8 >0)
                return -7008;
            if(keyDataLen > keyData.length)
                return -7008;

            Logger2.log("writeGkmKey, gkmKeyIndex:{} gkmKeyDataLen:{} kekIndex:{}",
                    gkmKeyIdx, keyDataLen, kekIdx);

            if(keySource == KeySource.EXTERNAL) {
                return -5;
            }

            int ret = PinpadKeyHelper.writeGkmKey(kekIdx, gkmKeyIdx, keyData, iv);
            iv = null;
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    @Override
    public int generateSessionKey(int sessionKeyIdx, KeyUsage wKeyType, byte[] csn, byte[] can, byte[] trnCrn, int gkmKeyIdx, int bSeedKeyIdx, CryptDirection cryptMode) {

        // All byte inputs must be present and indexes non-negative. Only the session and GKM
        // indexes are checked against the upper limit below.
        if(csn == null || can == null || trnCrn == null || wKeyType == null || sessionKeyIdx < 0 || gkmKeyIdx < 0 || bSeedKeyIdx < 0)
            return -2;

        try {
            if(cipherMode == null || cryptMode == null)
                return -2;
            // The session derivation needs fixed sizes: 8-byte csn, 8-byte can and 16-byte trnCrn.
            // Any other length gives -7008.
            if(csn.length != 8)
                return -7008;
            if(can.length != 8)
                return -7008;
            if(trnCrn.length != 16)
                return -7008;
            if(sessionKeyIdx >= KeyIndexHelper.keyIndexLimit || gkmKeyIdx >= KeyIndexHelper.keyIndexLimit)
                return -7002;

            Logger2.log("generateSessionKey, sessionKeyIndex:{} wKeyType:{} gkmKeyIndex:{} bseedKeyIndex:{}",
                    sessionKeyIdx, wKeyType, gkmKeyIdx, bSeedKeyIdx);
            Logger2.log("CipherMode:{} CalcMode:{}", cipherMode, cryptMode);

            if(keySource == KeySource.EXTERNAL) {
                return -5;
            }

            int ret = PinpadKeyHelper.generateSessionKey(gkmKeyIdx, bSeedKeyIdx, csn, can, trnCrn, iv, wKeyType, sessionKeyIdx, cipherMode, cryptMode);
            iv = null;
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return -1;
        }
    }



    @Override
    public int updateMasterKey(int mKeyIdx, byte[] keyData, int keyLen, int keyGroup) {
        if(keyData == null)
            return -2;

        try {
            if(keyData.length <= 0 || mKeyIdx < 0 || keyGroup < 0 )
                return -2;

            // Key groups run from 0 to 9 inclusive.
            if(mKeyIdx >= KeyIndexHelper.keyIndexLimit || keyGroup > 9)
                return -7002;

            if(keyLen < 8)
                return -7008;
            if(keyLen%8 >0)
                return -7008;
            if(keyLen > keyData.length)
                return -7008;


            if(keySource == KeySource.EXTERNAL) {

                return externalHandler.updateMasterKey(mKeyIdx, Arrays.copyOf(keyData, keyLen));
            }

            Ddi.ddi_innerkey_open();
            // keyGroup and mKeyIdx are narrowed to bytes for the device call, and keyGroup is at
            // most 9. The output buffer is not read after the call.
            int ret = Ddi.ddi_innerkey_update_mk_cipher(getAlgorithmCode(algorithm,keyLen), (byte) keyGroup, (byte) mKeyIdx, getCipherModeCode(cipherMode), iv, keyData, keyLen, (byte) 0x00, new byte[keyLen]);
            iv = null;
            Ddi.ddi_innerkey_close();

            if (ret != 0)
                return -1;

            // The database is updated only after the device reports success. The real index is
            // recorded as mKeyIdx.
            KeyDatabaseSession session = new KeyDatabaseSession();
            session.saveRecord(new KeyRecord(mKeyIdx, mKeyIdx, 0));
            session.close();

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return -1;
        }
        return 0;
    }

    @Override
    public int loadMasterKey(int groupIdx, EncryptAlgorithm algorithm, int keyId, int keyType, int padding, byte[] keyData, int length) {
        int[] fd = new int[1];
        if (Ddi.ddi_pinpad_opendevice(0, fd) != 0)
            return -1;

        // SM4 maps to device algorithm code 3, and every other algorithm maps to 0.
        int keyAlgorithm = 0;
        switch (algorithm) {
            case SM4:
                keyAlgorithm = 3;
                break;
            default:
                keyAlgorithm = 0;
                break;
        }
        int ret = Ddi.ddi_pinpad_loadmkdata(fd[0], keyId, (byte) keyAlgorithm, groupIdx, keyType, padding, length, keyData);
        Ddi.ddi_pinpad_closedevice(0, fd);

        // Negative device results become -1. Zero or positive results are returned unchanged.
        if(ret < 0)
            return -1;

        return ret;
    }

    @Override
    public int initSession(int macKeyIdx, int pinKeyIdx) {

        if(macKeyIdx < 0 || pinKeyIdx < 0)
            return -2;

        try {

            // The session's SM4 mode is fixed from the algorithm set at this moment. Later changes
            // to algorithm do not affect it.
            session = new SessionCrypto(algorithm == EncryptAlgorithm.SM4);

            int ret = session.start(0, pinKeyIdx);

            // The session's codes are mapped to this interface: -2 becomes -3, -3 becomes -7004,
            // and anything else nonzero becomes -1.
            if(ret == 0)
                return 0;
            else if(ret == -2)
                return -3;
            else if(ret == -3)
                return -7004;
            else
                return -1;

        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return -1;
        }
    }


    @Override
    public void closeSession() {
        // Calling this more than once is harmless, because the session is cleared after the first
        // close.
        if(session != null) {
            session.close();
            session = null;
        }
    }

    /**
     * 写加密密钥
     */
    @Override
    public int writeWorkKey(int mKeyIdx, KeyUsage wKeyType,byte[] keyData, int keyDataLen) {

        if(keyData == null)
            return -2;

        try {
            if(keyData.length <= 0 || mKeyIdx < 0)
                return -2;
            if(keyDataLen < 8)
                return -7008;
            if(keyDataLen % 8 > 0)
                return -7008;
            if(keyDataLen > keyData.length)
                return -7008;
            if(mKeyIdx >= KeyIndexHelper.keyIndexLimit)
                return -7002;

            Logger2.log("writeWKey keyDataLen {},keyType {}", keyDataLen, wKeyType);

            // With an external key source, the work key goes only to the handler. No database
            // record or device slot is touched here.
            if(keySource == KeySource.EXTERNAL) {

                int result = externalHandler.updateWorkKey(mKeyIdx, wKeyType, Arrays.copyOf(keyData, keyDataLen), algorithm);
                Logger2.log("writeWorkKey mKeyIdx = {}; result = {} ", mKeyIdx, result);

                return result;
            }

            KeyDatabaseSession session = new KeyDatabaseSession();

            //缓存的密钥信息
            KeyRecord record = session.findRecord(mKeyIdx);

            int ret = -1;
            int decMKeyRealIdx = -1;
            byte[] outdata = null;

            if(record == null){
                if(!innerKeyEnabled)
                {
                    session.close();
                    return -7001;
                }

                Ddi.ddi_innerkey_open();
                ret = Ddi.checkKeyExist(0, mKeyIdx);
                Ddi.ddi_innerkey_close();
                if(ret != 0){
                    session.close();
                    return -7001;
                }
                else
                {
                    //将真实索引插入数据库
                    Logger2.log("底层存在索引为{}的主密钥，插入数据库",mKeyIdx);
                    decMKeyRealIdx = mKeyIdx;
                }


                record = new KeyRecord(mKeyIdx, decMKeyRealIdx, 0);
                session.saveRecord(record);
            }

            Logger2.log("writeWKey mKeyIdx {} realmKeyIdx {}", mKeyIdx, record.getRealIndex());

            if(innerKeyEnabled)
            {
                //使用新接口加载工作密钥
                Ddi.ddi_innerkey_open();

                // 每个主密钥占四个工作密钥位置：tak、tpk、tdk、tek
                int realIdx = mKeyIdx * 4;
                // Each master key owns four consecutive work-key slots starting at mKeyIdx * 4,
                // and realIdx is changed in place before the device call. For example, mKeyIdx 3
                // gives slot 12 for MAC, 13 for PIN, 14 for TDKEY and 15 for any other usage.
                if (wKeyType == KeyUsage.MACKEY) {
                    //MAC密钥
                    record.setTakIndex(realIdx);
                    Logger2.log("wKey is tak,idx {}", realIdx);
                } else if (wKeyType == KeyUsage.PINKEY) {
                    //PIN密钥
                    record.setTpkIndex(++realIdx);
                    Logger2.log("wKey is tpk,idx {}", realIdx);
                } else if(wKeyType == KeyUsage.TDKEY){
                    //数据加密密钥
                    record.setTdkIndex(realIdx += 2);
                    Logger2.log("wKey is tdk,idx {}", realIdx);
                }else{
                    //保护加密密钥
                    record.setTekIndex(realIdx += 3);
                    Logger2.log("wKey is tek,idx {}", realIdx);
                }

                byte[] checkValue = new byte[16];
                ret = Ddi.ddi_innerkey_update_wk(getAlgorithmCode(algorithm,keyDataLen), record.getRealIndex(), realIdx, getCipherModeCode(cipherMode), iv, keyData, keyDataLen,checkValue, 16);
                // The IV is cleared on every call, even a failed one, so a retry must supply it
                // again.
                iv = null;
                Logger2.log("checkValue:{}",ByteUtil.toHexString(checkValue));
                Ddi.ddi_innerkey_close();

                // The record already holds the new slot index, but it is saved only when the
                // device write succeeded.
                if(ret == 0){
                    //底层写入成功，更新数据库
                    session.saveRecord(record);
                }
                session.close();

            }
            else
            {

                //不支持新接口，调用老接口
                if(algorithm == EncryptAlgorithm.SM4){
                    return -1;
                }

                outdata = new byte[keyDataLen];

                Ddi.ddi_innerkey_open();
                ret = Ddi.ddi_innerkey_decrypt(record.getFlag() == 1 ? 1 : 0, record.getRealIndex(), keyDataLen, keyData,outdata);

                if(ret == 0){
                    int keyType= 0;
                    if(keyDataLen == 8){
                        keyType=0;
                    }
                    else{
                        keyType=1;
                    }

                    //下载工作密钥到底层
                    int wKeyRealIdx = KeyIndexHelper.getRealIndex(1, keyType, mKeyIdx * 4);
                    // Here the usage offset of 0 to 3 is added after KeyIndexHelper maps the slot
                    // base, not before. Moving the offset into the getRealIndex argument would
                    // change which device slot is written.
                    if (wKeyType == KeyUsage.MACKEY) {
                        //MAC密钥
                        record.setTakIndex(wKeyRealIdx);
                        Logger2.log("wKey is tak,idx {}", wKeyRealIdx);
                    } else if (wKeyType == KeyUsage.PINKEY) {
                        //PIN加密密钥
                        record.setTpkIndex(++wKeyRealIdx);
                        Logger2.log("wKey is tpk,idx {}", wKeyRealIdx);
                    } else if(wKeyType == KeyUsage.TDKEY){
                        //数据加密密钥
                        record.setTdkIndex(wKeyRealIdx += 2);
                        Logger2.log("wKey is tdk,idx {}", wKeyRealIdx);
                    }else{
                        //保护加密密钥
                        record.setTekIndex(wKeyRealIdx += 3);
                        Logger2.log("wKey is tek,idx {}", wKeyRealIdx);
                    }

                    Logger2.log("loadWKey realwKeyIdx {}", wKeyRealIdx);

                    // A record flag of 1 injects the decrypted bytes directly. Otherwise the
                    // device stores the key under the mapped index with saveKey.
                    ret = record.getFlag() == 1 ? Ddi.ddi_innerkey_inject(1, wKeyRealIdx, outdata):Ddi.saveKey(1, wKeyRealIdx);


                    if(ret == 0){
                        //底层写入成功，更新数据库
                        session.saveRecord(record);
                    }
                }

                Ddi.ddi_innerkey_close();
                session.close();
            }

            return ret == 0 ? 0 : -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            return -1;
        }
    }

}
