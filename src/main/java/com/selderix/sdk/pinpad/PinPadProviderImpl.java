/*
 * Gives a payment terminal one entry point for key management and cryptography: it loads
 * transport, master and working keys, checks and deletes them, runs DES and MAC operations,
 * injects and uses DUKPT keys, and runs PIN-entry sessions. Work is passed to a Ped helper or to
 * the platform's SEManager, and a few newer SEManager and DeviceManager calls are made by
 * reflection. getInstance lazily creates the shared instance and the shared SEManager. The static
 * mAlg set through setKeyAlgorithm decides which key-type codes every mapping produces, so it has
 * to be set before keys are loaded or used. Most operations record their outcome in the static
 * lastErrorCode, which getLastErrorCode exposes to callers that only receive a boolean or null;
 * the PIN methods fill in the caller's Bundle and report each entry event to a PinInputListener.
 */
package com.selderix.sdk.pinpad;

import android.device.DeviceManager;
import android.device.SEManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IInputActionListener;
import android.os.RemoteException;
import android.text.TextUtils;

import codec.HexConverter;
import com.selderix.file.logfile;
import com.selderix.sdk.pinpad.listener.PinInputListener;
import com.selderix.sdk.pinpad.utils.Ped;
import com.selderix.sdk.utils.Funs;
import com.selderix.sdk.utils.SystemProperties;

import java.lang.reflect.Method;

/**
 * Apart from the log switch, all state lives in static fields, so every instance shares the same
 * algorithm, SEManager and error code, including instances built with the public constructor.
 */
public class PinPadProviderImpl {
    public PinPadProviderImpl() {
    }

    private static final String TAG = PinPadProviderImpl.class.getSimpleName() + "==>";
    /**
     * Created by the first getInstance call and returned by every later one.
     */
    public static PinPadProviderImpl pinPadProvider = null;
    /**
     * Shared by deleteKey, the DUKPT and RSA wrappers and the PIN-entry methods. Only getInstance
     * and the PIN-entry methods create it when it is null; the other wrappers call it directly, so
     * they need getInstance to have run first.
     */
    public static SEManager mSeManager = null;
    /**
     * Outcome of the most recent operation that records one: 0 for success, -1 when an argument
     * check here fails, otherwise the device layer's code. Every later call overwrites it. calcMAC
     * stores the device code negated, and the PIN callbacks store the event type or result.
     */
    public static int lastErrorCode = 0;
    /**
     * Per setKeyAlgorithm, 0 is the default algorithm, 1 is SM4 and 2 is AES. In the key-type
     * mappings only the value 2 matters: every other value selects the non-AES codes. The value 1
     * also chooses the SM4 MAC routine and the SM4 PIN mode default. The raw value is passed on to
     * the Ped write calls as well.
     */
    public static int mAlg = 0; //算法类型
    /**
     * Only controls the bundle dumps at the start of GetDukptPinBlock and GetDukptAesPinBlock. All
     * other logging in this class happens regardless of this switch.
     */
    public boolean LogOutEnable = false;// 日志开关

    /**
     * The two null checks are independent. If mSeManager was left null while the instance already
     * exists, a later call still rebuilds it.
     */
    public static PinPadProviderImpl getInstance() {

        if (pinPadProvider == null) {
            pinPadProvider = new PinPadProviderImpl();
        }
        if (mSeManager == null) {
            mSeManager = new SEManager();
        }
        return pinPadProvider;
    }

    /**
     * description :日志开关
     */
    public void LogOutEnable(boolean bFlag) {
        logfile.printLog(TAG + "LogOutEnable:" + bFlag);
        LogOutEnable = bFlag;
    }

    /**
     * Description:设置算法类型
     *
     * @param algorithm 0: 默认 1：SM4 2：AES
     */
    public void setKeyAlgorithm(int algorithm) {
        logfile.printLog(TAG + "setKeyAlgorithm() start:");
        logfile.printLog(TAG + "setKeyAlgorithm() ->algorithm:" + algorithm);
        // Not validated here. calcMAC fails with null for any value other than 0, 1 or 2, because
        // no MAC routine is chosen and its result stays -1.
        mAlg = algorithm;
    }

    /**
     * Description:TEK 明文
     *
     * @param keyIdx  明文TEK 密钥索引，SP 密钥索引1--150
     * @param key     密钥明文值
     * @param kcvBuff KCV 可为空
     */
    public boolean loadTEK(int keyIdx, byte[] key, byte[] kcvBuff) {
        logfile.printLog(TAG + "loadTEK() start:keyId=" + keyIdx);
        if (kcvBuff == null) {
            logfile.printLog(TAG + "checkValue is null");
        } else {
            logfile.printLog(TAG + "loadTEK() ->checkValue:" + HexConverter.toHexString(kcvBuff));
        }
        // Index range 1 to 150 is checked before the key. The KCV is optional and is only logged
        // above, never checked here.
        if ((keyIdx < 1 || keyIdx > 150)) {
            lastErrorCode = -1;
            return false;
        }
        if (key == null || key.length == 0) {
            lastErrorCode = -1;
            return false;
        }
        // Uses the same type code (4, or 13 under AES) that isKeyExist and deleteKey use for key
        // type 0. A TEK and a master key loaded at the same index are therefore written with the
        // same code and index.
        int keyType = 4;
        if (mAlg == 2) {
            keyType = 13;
        }
        // The third argument is 0 where loadEncryptMainKey passes the encrypting key index, and
        // the flag is false where it passes true. Key length comes from the array, so the caller
        // cannot pass a shorter length.
        int result = Ped.getInstance().Selderix_PCIWriteMKey(keyType, keyIdx, 0, key.length, key, kcvBuff, false, mAlg);
        logfile.printLog(TAG + "Selderix_PCIWriteMKey:" + result);
        // The raw write result is kept so a false return can be explained through
        // getLastErrorCode.
        lastErrorCode = result;
        if (result == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Description:密文MK
     *
     * @param encKeyIdx 密钥索引，SP 密钥索引1--150
     * @param keyIdx 密钥索引，SP 密钥索引1--150
     * @param key   密钥密文
     * @param kcvBuff  KCV 可为空
     */
    public boolean loadEncryptMainKey(int encKeyIdx, int keyIdx, byte[] key, byte[] kcvBuff) {
        logfile.printLog(TAG + "loadEncryptMainKey() start ->tekId:" + encKeyIdx + ", keyId:" + keyIdx);
        // Checks run key first, then index, which is the opposite of loadTEK. A call that is wrong
        // on both counts only logs the key message.
        if (key == null || key.length <= 0) {
            lastErrorCode = -1;
            logfile.printLog(TAG + "KEY IS NULL");
            return false;
        }
        // encKeyIdx, the index of the key that protects this one, is not range-checked here and
        // goes straight to the device.
        if ((keyIdx < 1 || keyIdx > 150)) {
            lastErrorCode = -1;
            logfile.printLog(TAG + "keyId IS WRONG");
            return false;
        }
        if (kcvBuff == null) {
            logfile.printLog(TAG + "checkValue is null");
        } else {
            logfile.printLog(TAG + "loadEncryptMainKey() ->checkValue:" + HexConverter.toHexString(kcvBuff));
        }
        int keyType = 4;
        if (mAlg == 2) {
            keyType = 13;
        }
        // Same type code as a plaintext master key, but the encrypting key index and the true flag
        // ask the write call to treat the key bytes as ciphertext under that key.
        int result = Ped.getInstance().Selderix_PCIWriteMKey(keyType, keyIdx, encKeyIdx, key.length, key, kcvBuff, true, mAlg);
        logfile.printLog(TAG + "Selderix_PCIWriteMKey:" + result);
        lastErrorCode = result;
        if (result == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Description: MK明文
     *
     * @param keyIdx  密钥索引，SP 密钥索引1--150
     * @param key     密钥明文值
     * @param kcvBuff KCV 可为空
     */
    public boolean loadMainKey(int keyIdx, byte[] key, byte[] kcvBuff) {
        logfile.printLog(TAG + "loadMainKey() ->keyId:" + keyIdx);
        if (key == null || key.length <= 0) {
            lastErrorCode = -1;
            logfile.printLog(TAG + "The key data is null");
            return false;
        }
        // A missing KCV sets lastErrorCode to -1 but does not stop the load. If the index check
        // passes, the write at the end overwrites that value with its own result.
        if (kcvBuff == null) {
            lastErrorCode = -1;
            logfile.printLog(TAG + "checkValue is null");
        } else {
            logfile.printLog(TAG + "loadPlainMainKey() ->checkValue:" + HexConverter.toHexString(kcvBuff));
        }
        if (keyIdx < 1 || keyIdx > 150) {
            lastErrorCode = -1;
            return false;
        }
        int keyType = 4;
        if (mAlg == 2) {
            keyType = 13;
        }
        // This is the same call that loadTEK makes: same type code, encrypting index 0 and
        // plaintext flag.
        int result = Ped.getInstance().Selderix_PCIWriteMKey(keyType, keyIdx, 0, key.length, key, kcvBuff, false, mAlg);
        logfile.printLog(TAG + "Selderix_PCIWriteMKey:" + result);
        lastErrorCode = result;
        if (result == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Description:保存工作密钥 mk加密方式
     *
     * @param keyTypeFlag 1、2、3、4 分别映射为不同的工作密钥类型
     */
    public boolean loadWorkKey(int keyTypeFlag, int mk, int wk, byte[] value, byte[] kcv) {
        logfile.printLog(TAG + "loadWorkKey() start");
        logfile.printLog(TAG + "loadWorkKey()->keyType:" + keyTypeFlag + ", mkId:" + mk + ", wkId:" + wk);
        // Only the target index wk is range-checked. The master key index mk is passed on
        // unchecked.
        if (value == null || value.length == 0) {
            lastErrorCode = -1;
            logfile.printLog(TAG + "key is is null");
            return false;
        }
        if ((wk < 1 || wk > 150)) {
            lastErrorCode = -1;
            logfile.printLog(TAG + "key index need to be 1-150");
            return false;
        }
        if (kcv == null) {
            logfile.printLog(TAG + "checkValue is null");
        } else {
            logfile.printLog(TAG + "checkValue:" + HexConverter.toHexString(kcv));
        }
        logfile.printLog(TAG + "key len:" + value.length);

        // The flag maps to a type code depending on mAlg: flag 1 gives 3 (12 under AES), flag 2
        // gives 2 (11), and flags 3 and 4 both give 1 (10). For example, keyTypeFlag 2 gives 2
        // when mAlg is 0 and 11 when mAlg is 2. isKeyExist, deleteKey and calculateDes repeat this
        // table, so all four must change together.
        int keyType = 1;
        if (mAlg == 2) {
            // AES
            if (1 == keyTypeFlag) {
                keyType = 12;
            } else if (2 == keyTypeFlag) {
                keyType = 11;
            } else if (3 == keyTypeFlag || 4 == keyTypeFlag) {
                keyType = 10;
            } else {
                // error
                lastErrorCode = -1;
                return false;
            }
        } else {
            if (1 == keyTypeFlag) {
                keyType = 3;
            } else if (2 == keyTypeFlag) {
                keyType = 2;
            } else if (3 == keyTypeFlag || 4 == keyTypeFlag) {
                keyType = 1;
            } else {
                // error
                lastErrorCode = -1;
                return false;
            }
        }
        // The KCV may be null and is passed on unchanged. The result goes straight into
        // lastErrorCode, and true is returned only for 0.
        lastErrorCode = Ped.getInstance().pciWriteWorkKey(keyType, wk, value.length, value, mk, kcv, 1, mAlg);
        if (lastErrorCode == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Description:判断密钥是否存在
     *
     * @param keyTypeFlag 0=MK/SK，1、2、3、4 为工作密钥类型
     * @return true 存在/false 不存在
     */
    public boolean isKeyExist(int keyTypeFlag, int keyIdx) {
        logfile.printLog(TAG + "isKeyExist()->keyType:" + keyTypeFlag + ", keyId:" + keyIdx);
        // Existence is probed by running calcDes on an 8-byte block of zeros with the key. Any
        // non-zero device code, such as a missing key, reads as false. The 16-byte output buffer
        // leaves room for an AES-sized result.
        byte[] srcData = new byte[8];
        byte[] dstData = new byte[16];
        int ret = -1;
        // Flag 0 is the master-key case and uses code 4, or 13 under AES, matching loadTEK and the
        // master-key loaders. keyIdx is not range-checked, so out-of-range indices are left to the
        // device.
        if (keyTypeFlag == 0) {
            // MK/SK
            int keyType = 4;
            if (mAlg == 2) {
                keyType = 13;
            }
            // The trailing 1, 1 are the mode and algorithm arguments of calcDes. calculateDes
            // passes mode 1 when its desMode is 0.
            ret = Ped.getInstance().calcDes(keyType, keyIdx, 8, srcData, dstData, 1, 1);
            logfile.printLog(TAG + "isKeyExist -----------mKeyIdx:" + keyIdx + "-ret =>" + ret);
            lastErrorCode = ret;
            if (ret == 0) {
                logfile.printLog(HexConverter.toHexString(dstData));
            }
            if (ret == 0) {
                return true;
            } else {
                return false;
            }
        }
        logfile.printLog(TAG + "isKeyExist -----------mKeyIdx:" + keyIdx + " keyType =>" + keyTypeFlag);
        // Working-key flags 1 to 4 follow the same table as loadWorkKey. Other flags return false
        // with lastErrorCode -1 without calling the device.
        int keyType = 1;
        if (mAlg == 2) {
            // AES
            if (1 == keyTypeFlag) {
                keyType = 12;
            } else if (2 == keyTypeFlag) {
                keyType = 11;
            } else if (3 == keyTypeFlag || 4 == keyTypeFlag) {
                keyType = 10;
            } else {
                // error
                lastErrorCode = -1;
                return false;
            }
        } else {
            if (1 == keyTypeFlag) {
                keyType = 3;
            } else if (2 == keyTypeFlag) {
                keyType = 2;
            } else if (3 == keyTypeFlag || 4 == keyTypeFlag) {
                keyType = 1;
            } else {
                // error
                lastErrorCode = -1;
                return false;
            }
        }
        // Same zero-block probe as the master-key branch, with the mapped working-key type.
        ret = Ped.getInstance().calcDes(keyType, keyIdx, 8, srcData, dstData, 1, 1);
        logfile.printLog(TAG + "isKeyExist -----------mKeyIdx:" + keyIdx + "-ret =>" + ret);
        lastErrorCode = ret;
        if (ret == 0) {
            logfile.printLog(HexConverter.toHexString(dstData));
        }

        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the SEManager code directly: 0 means deleted, and -99 means the key type was not
     * recognised. Only the -99 path sets lastErrorCode (to -1); after a device call, lastErrorCode
     * keeps its previous value.
     */
    public int deleteKey(int keyType, int keyIdx) {
        logfile.printLog(TAG + "clearKey() start: keyType=" + keyType + ", keyId=" + keyIdx);
        int ret = -1;
        // Output buffers for the delete call, 16 and 2 bytes. Nothing reads them afterwards.
        byte[] revData = new byte[16];
        byte[] punRemainSpace = new byte[2];
        int sdkKeyType = 1;

        // Type 0 is the master-key code (13 or 4). Types 1 to 4 follow the working-key table
        // shared with loadWorkKey.
        if (mAlg == 2) {
            // AES
            if (keyType == 0) {
                // MK/SK
                sdkKeyType = 13;
            } else if (1 == keyType) {
                sdkKeyType = 12;
            } else if (2 == keyType) {
                sdkKeyType = 11;
            } else if (3 == keyType || 4 == keyType) {
                sdkKeyType = 10;
            } else {
                // error
                lastErrorCode = -1;
                return -99;
            }
        } else {
            if (keyType == 0) {
                // MK/SK
                sdkKeyType = 4;
            } else if (1 == keyType) {
                sdkKeyType = 3;
            } else if (2 == keyType) {
                sdkKeyType = 2;
            } else if (3 == keyType || 4 == keyType) {
                sdkKeyType = 1;
            } else {
                // error
                lastErrorCode = -1;
                return -99;
            }
        }
        logfile.printLog(TAG + "deleteKey:" + sdkKeyType);
        // Uses the shared mSeManager without a null check, so getInstance or a PIN method must
        // have created it.
        ret = mSeManager.deleteKey(sdkKeyType, keyIdx, revData, punRemainSpace);
        logfile.printLog(TAG + "deleteKey:" + ret);
        return ret;
    }

    /**
     * Returns whatever the last recording operation stored. A method that returns early before its
     * check, such as deleteKey after a device call, leaves an older value here.
     */
    public int getLastErrorCode() {
        return lastErrorCode;
    }

    /**
     * Description:由分散数据生成新的工作密钥，经MK计算后装载到目标索引
     */
    public int diversifiedKey(int mk, int srcWk, int dstWk, String seDivData) {
        // Builds a new working key in three steps. It encrypts the hex diversification data under
        // the source working key (flag 2), encrypts that result under the master key (flag 0), and
        // loads the second result at dstWk as a flag-2 working key under the same master key, with
        // no KCV. The return value is 0 on success, the calculateDes code if either encryption
        // fails, or -1 if the load fails.
        logfile.printLog(TAG + "diversifiedKe, sourceKeyInde:" + srcWk + ", destKeyIndex:" + dstWk + ", diversifyingData:" + seDivData);
        // 工作密钥类型标志，calculateDes/loadWorkKey 内部按算法映射
        int keyType = 2;
        int ret = -1;
        // The hex string becomes the key material. For example, 32 hex characters give 16 bytes,
        // so both intermediate buffers are 16 bytes long.
        byte[] pbyDecData = HexConverter.hexToBytes(seDivData);
        // The output is sized to the input, so the data length has to be one the device encrypts
        // without growing the result.
        byte[] newKey = new byte[pbyDecData.length];

        //用源工作密钥计算分散数据
        ret = calculateDes(0, 1, keyType, srcWk, pbyDecData, newKey);
        lastErrorCode = ret;
        if (ret != 0) {
            return ret;
        }
        logfile.printLog(TAG + "newKeyBuff len:" + newKey.length);

        byte[] newKeyProtect = new byte[newKey.length];
        //再用MK计算
        ret = calculateDes(0, 1, 0, mk, newKey, newKeyProtect);
        lastErrorCode = ret;
        if (ret != 0) {
            return ret;
        }
        logfile.printLog(TAG + "newKeyENCBuff len:" + newKeyProtect.length);
        // loadWorkKey sets lastErrorCode itself. The -1 returned here hides its device code, which
        // can still be read through getLastErrorCode.
        if (loadWorkKey(keyType, mk, dstWk, newKeyProtect, null)) {
            ret = 0;
        } else {
            ret = -1;
        }
        return ret;
    }

    /**
     * Description: 通过反射调用 SEManager.genKeyHashValue
     */
    public int genKeyHashValue(int hashIdx, int keyIdx, byte[] shaBuff, int shaBuffLen, byte[] lpKey, byte[] paintext) {
        // Stays -1 when the method lookup or invocation fails. That -1 is also what lastErrorCode
        // receives.
        int ret = -1;
        // A new local SEManager is created and shadows the shared field, so this call works even
        // before getInstance has run.
        SEManager mSeManager = new SEManager();
        // paintext[0] is read outside the try, so paintext must be non-null and at least one byte
        // long, or the exception escapes to the caller.
        logfile.printLog(TAG + "genKeyHashValue, DataInLen:" + shaBuffLen + ", ResLen:" + paintext[0]);
        try {
            // The method is looked up by name and parameter types at run time. On an SEManager
            // without it, getMethod throws, the catch logs the error and -1 is returned.
            Method method = SEManager.class.getMethod("genKeyHashValue", new Class[]{int.class, int.class, byte[].class, int.class, byte[].class, byte[].class});
            // The boxed Integer result is unboxed by the cast. Any exception thrown inside the
            // target method arrives wrapped and ends in the same catch.
            ret = (int) method.invoke(mSeManager, hashIdx, keyIdx, shaBuff, shaBuffLen, lpKey, paintext);
            logfile.printLog(TAG + "genKeyHashValue:" + ret);
        } catch (Exception e) {
            e.printStackTrace();
            logfile.printLog(TAG + "genKeyHashValue:" + e.getMessage());
        }
        lastErrorCode = ret;
        return ret;
    }

    /**
     * Description:   DUKPT 密钥注入
     *
     * @param keyIdx               密钥索引
     * @param pbInitKey            BDK
     * @param nLenInitKey          BDK 长度
     * @param pbyInitKeyID         KSN
     * @param len_Key_ID           KSN 长度
     * @param pbyInitKeyCheckValue checkValue
     * @param len_CheckValue       长度
     */
    public int downloadKeyDukpt(int keyIdx, byte[] pbInitKey, int nLenInitKey, byte[] pbyInitKeyID, int len_Key_ID, byte[] pbyInitKeyCheckValue, int len_CheckValue) {
        // Null arguments are only logged, not rejected. They and the caller's length values go
        // unchanged to SEManager, which decides whether they are acceptable.
        logfile.printLog(TAG + "downloadKeyDukpt, keyIndex：" + keyIdx);
        if (pbInitKey == null) {
            logfile.printLog(TAG + "downloadKeyDukpt, Bdk：NULL");
        }

        if (pbyInitKeyID == null) {
            logfile.printLog(TAG + "downloadKeyDukpt, Ksn：NULL");
        }

        if (pbyInitKeyCheckValue == null) {
            logfile.printLog(TAG + "downloadKeyDukpt, bsIpek：NULL");
        }

        int iRet = -1;
        // Uses the shared mSeManager without a null check, as the other DUKPT wrappers do.
        iRet = mSeManager.downloadKeyDukpt(keyIdx, pbInitKey, nLenInitKey, pbyInitKeyID, len_Key_ID, pbyInitKeyCheckValue, len_CheckValue);
        logfile.printLog(TAG + "downloadKeyDukpt:" + iRet);
        lastErrorCode = iRet;

        return iRet;
    }

    /**
     * Description: DUKPT AES 密钥注入接口
     *
     * @param byKeySeq     密钥索引
     * @param pbyIPEK      INITIAL PIN ENCRYPTING KEY
     * @param iInIPEKLen   INITIAL PIN ENCRYPTING KEY 长度
     * @param IPEKInfo     IPEK 信息
     * @param iInfoLen     IPEK 信息长度
     * @param byEncMode    加密模式
     * @param pbyInitKeyID KSN
     * @param iIdLen       KSN 长度
     */
    public int DukptAesInitial(int byKeySeq, byte[] pbyIPEK, int iInIPEKLen, byte[] IPEKInfo, int iInfoLen, int byEncMode, byte[] pbyInitKeyID, int iIdLen) {
        // Same pass-through pattern as downloadKeyDukpt: null inputs are logged and then
        // forwarded, and the device code is returned and recorded.
        logfile.printLog(TAG + "DukptAesInitial, keyIndex：" + byKeySeq);
        if (pbyIPEK == null) {
            logfile.printLog(TAG + "DukptAesInitial, Bdk：NULL");
        }

        if (pbyInitKeyID == null) {
            logfile.printLog(TAG + "DukptAesInitial, Ksn：NULL");

        }

        if (IPEKInfo == null) {
            logfile.printLog(TAG + "DukptAesInitial, bsIpek：NULL");
        }

        int iRet = -1;

        iRet = mSeManager.DukptAesInitial(byKeySeq, pbyIPEK, iInIPEKLen, IPEKInfo, iInfoLen, byEncMode, pbyInitKeyID, iIdLen);
        logfile.printLog(TAG + "DukptAesInitial:" + iRet);
        lastErrorCode = iRet;

        return iRet;
    }

    /**
     * @param nIndex    密钥索引
     * @param pbyInMsg  输入消息
     * @param iInLen    输入消息长度
     * @param pbyOutMsg 输出数据
     * @param piOutLen  输出数据长度
     * @param pbyKsn    出参KSN
     * @param iKsnLen   出参KSN长度
     */
    public int calculateMACOfDUKPTExtend(int nIndex, byte[] pbyInMsg, int iInLen, byte[] pbyOutMsg, int[] piOutLen, byte[] pbyKsn, int[] iKsnLen) {
        logfile.printLog(TAG + "calculateMACOfDUKPTExtend, keySetNum:" + nIndex);
        int iRet = -1;
        // SEManager fills pbyOutMsg, piOutLen[0], pbyKsn and iKsnLen[0]. Output arrays must be
        // allocated by the caller at sizes the device accepts.
        iRet = mSeManager.calculateMACOfDUKPTExtend(nIndex, pbyInMsg, iInLen, pbyOutMsg, piOutLen, pbyKsn, iKsnLen);
        logfile.printLog(TAG + "calculateMACOfDUKPTExtend:" + iRet);
        if (pbyOutMsg == null) {
            logfile.printLog(TAG + "calculateMACOfDUKPTExtend, outData: NULL");
        } else {
            // The whole output buffer is logged, including any bytes past the length the device
            // reports in piOutLen.
            logfile.printLog(TAG + "calculateMACOfDUKPTExtend, outData:" + HexConverter.toHexString(pbyOutMsg));
        }

        if (pbyKsn == null) {
            logfile.printLog(TAG + "calculateMACOfDUKPTExtend, outKsn: NULL");
        } else {
            logfile.printLog(TAG + "calculateMACOfDUKPTExtend, outKsn:" + HexConverter.toHexString(pbyKsn));
        }

        lastErrorCode = iRet;
        return iRet;
    }


    /**
     * Description : 获取DUKPT KSN
     *
     * @param byKeySeq 密钥索引
     * @param pbyKSN   DUKPT KSN
     */
    public int DukptGetKsn(int byKeySeq, byte[] pbyKSN) throws Exception {
        logfile.printLog(TAG + "DukptGetKsn, keySetNum:" + byKeySeq);
        int iRet = -1;

        // pbyKSN is an output buffer that the device fills. The logging below shows it after the
        // call, whether or not iRet is 0.
        iRet = mSeManager.DukptGetKsn(byKeySeq, pbyKSN);
        logfile.printLog(TAG + "DukptGetKsn:" + iRet);

        if (pbyKSN == null) {
            logfile.printLog(TAG + "DukptGetKsn, outKsn: NULL");
        } else {
            logfile.printLog(TAG + "DukptGetKsn, outKsn:" + HexConverter.toHexString(pbyKSN));
        }

        lastErrorCode = iRet;

        return iRet;
    }

    /**
     * Description  ：获取DUKPT AES KSN
     *
     * @param byKeySeq 密钥索引
     * @param pbyKSN   DUKPT KSN
     */
    public int DukptAesGetKsn(int byKeySeq, byte[] pbyKSN) throws Exception {
        logfile.printLog(TAG + "DukptAesGetKsn, keySetNum:" + byKeySeq);
        int iRet = -1;

        // AES counterpart of DukptGetKsn, using the same buffer and logging pattern.
        iRet = mSeManager.DukptAesGetKsn(byKeySeq, pbyKSN);
        logfile.printLog(TAG + "DukptAesGetKsn:" + iRet);
        if (pbyKSN == null) {
            logfile.printLog(TAG + "DukptAesGetKsn, outKsn: NULL");
        } else {
            logfile.printLog(TAG + "DukptAesGetKsn, outKsn:" + HexConverter.toHexString(pbyKSN));
        }

        lastErrorCode = iRet;

        return iRet;
    }


    /**
     * @param byKeySeq 密钥索引
     * @param pbyKSN   DUKPT KSN
     * Description ：DUKPT AES KSN更新
     */

    public int DukptAesUpdateKsn(int byKeySeq, byte[] pbyKSN) throws Exception {
        logfile.printLog(TAG + "DukptAesUpdateKsn, keySetNum:" + byKeySeq);
        int iRet = -1;

        // The device updates the KSN for this key slot and writes it into pbyKSN, which is logged
        // afterwards.
        iRet = mSeManager.DukptAesUpdateKsn(byKeySeq, pbyKSN);
        logfile.printLog(TAG + "DukptAesUpdateKsn:" + iRet);
        if (pbyKSN == null) {
            logfile.printLog(TAG + "DukptAesUpdateKsn, outKsn: NULL");
        } else {
            logfile.printLog(TAG + "DukptAesUpdateKsn, outKsn:" + HexConverter.toHexString(pbyKSN));
        }
        lastErrorCode = iRet;

        return iRet;
    }

    /**
     * @param nMode     密钥类型
     * @param nMksk     密钥索引
     * @param pbyInMsg  输入消息
     * @param iInLen    输入数据长度
     * @param pbyOutMsg 输出数据
     * @param piOutLen  输出数据长度
     * @param pbyKsn    出参KSN
     * @param iKsnLen   出参KSN长度
     * @Description ：使用PEK加密消息
     */

    public int encryptWithPEK(int nMode, int nMksk, byte[] pbyInMsg, int iInLen, byte[] pbyOutMsg, int[] piOutLen, byte[] pbyKsn, int[] iKsnLen) {
        logfile.printLog(TAG + "encryptWithPEK, keyType:" + nMode + ", keySetNum:" + nMksk);
        int iRet = -1;

        // nMode and nMksk are forwarded unchanged; no mapping through mAlg applies to DUKPT calls.
        // Output buffer and KSN are filled by SEManager.
        iRet = mSeManager.encryptWithPEK(nMode, nMksk, pbyInMsg, iInLen, pbyOutMsg, piOutLen, pbyKsn, iKsnLen);
        logfile.printLog(TAG + "encryptWithPEK:" + iRet);

        if (pbyOutMsg == null) {
            logfile.printLog(TAG + "encryptWithPEK, outKsn: NULL");
        } else {
            logfile.printLog(TAG + "encryptWithPEK, outData:" + HexConverter.toHexString(pbyOutMsg));
        }

        if (pbyKsn == null) {
            logfile.printLog(TAG + "encryptWithPEK, outKsn: NULL");
        } else {
            logfile.printLog(TAG + "encryptWithPEK, outKsn:" + HexConverter.toHexString(pbyKsn));
        }

        lastErrorCode = iRet;
        return iRet;
    }

    /**
     * @Description ：DUKPT 带IV加密数据并获取KSN
     */
    public int DukptEncryptDataIV(int nMode, int nMksk, int nAlg, byte[] pbyInMsg, int iInLen, byte[] pIv, int iIvLen, byte[] pbyOutMsg,
                                  int[] piOutLen, byte[] pbyKsn, int[] iKsnLen) {
        logfile.printLog(TAG + "DukptEncryptDataIV, keyType:" + nMode + ", keyIndex:" + nMksk + ", encMode:" + nAlg);
        int iRet = -1;
        // The IV and its length are forwarded as given, and no checks are made here.
        iRet = mSeManager.DukptEncryptDataIV(nMode, nMksk, nAlg, pbyInMsg, iInLen, pIv, iIvLen, pbyOutMsg, piOutLen, pbyKsn, iKsnLen);
        logfile.printLog(TAG + "DukptEncryptDataIV: iRet" + iRet);

        if (pbyOutMsg == null) {
            logfile.printLog(TAG + "DukptEncryptDataIV, dataOut: NULL");
        } else {
            logfile.printLog(TAG + "DukptEncryptDataIV, dataOut:" + HexConverter.toHexString(pbyOutMsg));
        }

        if (pbyKsn == null) {
            logfile.printLog(TAG + "DukptEncryptDataIV, outKsn: NULL");
        } else {
            logfile.printLog(TAG + "DukptEncryptDataIV, outKsn:" + HexConverter.toHexString(pbyKsn));
        }

        // Only the device code is returned here.
        return iRet;
    }

    /**
     * @param nMode     密钥类型
     * @param nMksk     密钥索引
     * @param nAlg      加密模式
     * @param nKeyType  工作密钥类型
     * @param pbyInMsg  输入消息
     * @param iInLen    输入数据长度
     * @param pIv       初始向量IVEC
     * @param iIvLen    初始向量长度
     * @param pbyOutMsg 输出数据
     * @param piOutLen  输出数据长度
     * @param pbyKsn    出参KSN
     * @param iKsnLen   出参KSN长度
     * @Description ：DUKPT AES 带IV加密数据并获取KSN
     */
    public int DukptAesEncryptDataIV(int nMode, int nMksk, int nAlg, int nKeyType, byte[] pbyInMsg, int iInLen, byte[] pIv,
                                     int iIvLen, byte[] pbyOutMsg, int[] piOutLen, byte[] pbyKsn, int[] iKsnLen) {
        int iRet = -1;
        logfile.printLog(TAG + "DukptAesEncryptDataIV, keyType:" + nMode + ", keyIndex:" + nMksk + ", encMode:" + nAlg + ", workkeytype:" + nKeyType);

        // nKeyType is forwarded unchanged and does not go through the working-key table used by
        // loadWorkKey.
        iRet = mSeManager.DukptAesEncryptDataIV(nMode, nMksk, nAlg, nKeyType, pbyInMsg, iInLen, pIv, iIvLen, pbyOutMsg, piOutLen, pbyKsn, iKsnLen);
        logfile.printLog(TAG + "DukptAesEncryptDataIV: iRet" + iRet);

        if (pbyOutMsg == null) {
            logfile.printLog(TAG + "DukptAesEncryptDataIV, dataOut: NULL");
        } else {
            logfile.printLog(TAG + "DukptAesEncryptDataIV, dataOut:" + HexConverter.toHexString(pbyOutMsg));
        }

        if (pbyKsn == null) {
            logfile.printLog(TAG + "DukptAesEncryptDataIV, outKsn: NULL");
        } else {
            logfile.printLog(TAG + "DukptAesEncryptDataIV, outKsn:" + HexConverter.toHexString(pbyKsn));
        }

        return iRet;
    }

    /**
     * @Description ：加载DUKPT密钥块
     */
    public int loadDukptBlob(int mks, byte[] blob, int len) {
        // len is passed separately from blob.length, and both are logged so a mismatch shows up in
        // the log.
        logfile.printLog(TAG + "loadDukptBlob, keySlot:" + mks + ", blobLen:" + len);
        if (blob == null) {
            logfile.printLog(TAG + "blob is null");
        } else {
            logfile.printLog(TAG + "blob length:" + blob.length);
        }
        int iRet = -1;
        // A null blob is forwarded to SEManager as well; the log above only records it.
        iRet = mSeManager.loadDukptBlob(mks, blob, len);

        logfile.printLog(TAG + "loadDukptBlob, iRet:" + iRet);
        lastErrorCode = iRet;
        return iRet;
    }

    /**
     * @param pbyPublicKey    公钥
     * @param piPublicKeyLen  公钥长度
     * @param piPublicKeyExpo 公钥指数
     * @Description 获取pinpad公钥
     */
    public boolean getRSAPublicKeyModel(byte[] pbyPublicKey, int[] piPublicKeyLen, int[] piPublicKeyExpo)
            throws Exception {
        logfile.printLog(TAG + "getRSAPublicKeyModel");
        // SEManager fills the key bytes, the length in piPublicKeyLen[0] and the exponent in
        // piPublicKeyExpo[0].
        boolean bStatus = mSeManager.getRSAPublicKeyModel(pbyPublicKey, piPublicKeyLen, piPublicKeyExpo);
        logfile.printLog(TAG + "getRSAPublicKeyModel, status:" + bStatus);
        // Index 0 of both int arrays is read on success, so each array must have at least one
        // element.
        if (bStatus) {
            logfile.printLog(TAG + "publicKeyLen[0]:" + piPublicKeyLen[0]);
            logfile.printLog(TAG + "getRSAPublicKeyModel, result:" + HexConverter.toHexString(pbyPublicKey));
            logfile.printLog(TAG + "exponent[0]:" + piPublicKeyExpo[0]);
        }
        // The boolean result maps to lastErrorCode 0 or -1, because SEManager gives no code here.
        if (bStatus) {
            lastErrorCode = 0;
        } else {
            lastErrorCode = -1;
        }
        return bStatus;
    }

    /**
     * @param index          密钥索引
     * @param formatKeyBlock 完整的密钥块
     * @Description 通过反射调用 SEManager.downloadKeyDukptByPrvDec
     */
    public int downloadKeyDukptByPrvDec(int index, byte[] formatKeyBlock)
            throws RemoteException {

        // A null key block is logged with length 0 and then still passed on.
        logfile.printLog(TAG + "downloadKeyDukptByPrvDec() start: KeyIndex=" + index + ", FormatKeyBlock len:" + (formatKeyBlock == null ? 0 : formatKeyBlock.length));
        int ret = -1;
        // A local SEManager is used, as in genKeyHashValue, so the shared field does not need to
        // exist.
        SEManager mSeManager = new SEManager();
        try {
            // Reflection lets this run on SEManager versions that lack the method: the lookup
            // fails, the exception is logged and -1 is returned.
            Method method = SEManager.class.getMethod(
                    "downloadKeyDukptByPrvDec", new Class[]{int.class, byte[].class});
            ret = (int) method.invoke(mSeManager, index, formatKeyBlock);
        } catch (Exception e) {
            e.printStackTrace();
            logfile.printLog(TAG + "Exception:" + e.getMessage());
        }
        logfile.printLog(TAG + "downloadKeyDukptByPrvDec() ret:" + ret);
        // Only the return value reports the outcome; lastErrorCode is not touched by this method.
        return ret;
    }

    /**
     * @Description ：get PED certificate
     */
    public byte[] getPEDCrt() throws RemoteException {
        logfile.printLog(TAG + "getPEDCrt()");
        byte[] crt = null;
        // The certificate is fetched by reflection from a new DeviceManager. If the method is
        // missing or fails, the catch leaves crt null and null is returned.
        DeviceManager mDeviceManager = new DeviceManager();
        try {
            Method method = DeviceManager.class.getMethod(
                    "getPEDCrt", new Class[]{});
            crt = (byte[]) method.invoke(mDeviceManager);
        } catch (Exception e) {
            e.printStackTrace();
            logfile.printLog(TAG + "Exception:" + e.getMessage());
        }
        logfile.printLog(TAG + "getPEDCrt() crt:" + HexConverter.toHexString(crt));
        return crt;
    }


    /**
     * Description: 计算MAC
     *
     * @param keyId   密钥索引
     * @param srcData 待计算数据
     * @param mode    计算模式
     */
    public byte[] calcMAC(int keyId, byte[] srcData, int mode) {
        logfile.printLog(TAG + "calcMAC() start ->keyId:" + keyId + ", mode=" + mode);
        // A null buffer or negative keyId fails before the device is called. No upper bound is
        // checked on keyId.
        if (srcData == null) {
            logfile.printLog(TAG + "getMac data == null");
            lastErrorCode = -1;
            return null;
        }
        if (keyId < 0) {
            logfile.printLog(TAG + "getMac keyId < 0");
            lastErrorCode = -1;
            return null;
        }


        logfile.printLog(TAG + "calcMAC keyId:" + keyId + " Value len:" + srcData.length);
        // The MAC buffer is 8 bytes by default and 16 under AES.
        byte[] retTmp = new byte[8];
        // Type 3, or 12 under AES, is the code loadWorkKey assigns to flag 1, so the MAC uses the
        // working key loaded with keyTypeFlag 1 at keyId.
        int keyType = 3;
        int ret = -1;
        if (mAlg == 2) {
            //aes
            keyType = 12;
            retTmp = new byte[16];
        }

        // The routine is chosen by mAlg: 0 uses calcMac, 2 uses calcMac_AES, and 1 uses
        // calcMac_SM4 with the 8-byte buffer and type 3. Any other value calls nothing and leaves
        // ret at -1.
        if (mAlg == 0)
            ret = Ped.getInstance().calcMac(keyType, keyId, srcData.length, srcData, retTmp, mode);
        else if (mAlg == 2) {
            ret = Ped.getInstance().calcMac_AES(keyType, keyId, srcData.length, srcData, retTmp, mode);
        } else if (mAlg == 1) //SM4
            ret = Ped.getInstance().calcMac_SM4(keyType, keyId, srcData.length, srcData, retTmp, mode);

        // The code is stored negated. A device result of -5 leaves lastErrorCode at 5, and an
        // unsupported mAlg leaves 1.
        lastErrorCode = -ret;

        // Only a zero result returns the buffer. The caller receives the array created above, not
        // a copy.
        if (ret == 0) {
            logfile.printLog(TAG + "calcMAC()->MacOut:" + HexConverter.toHexString(retTmp));
            return retTmp;
        } else
            return null;
    }

    /**
     * Description:
     *
     * @param desMode   1 或 0
     * @param algorithm 计算模式
     * @param keyType   0=MK/SK，1、2、3、4 为工作密钥类型
     * @param keyId     密钥索引
     * @param data      输入数据
     * @param dataOut   输出数据
     */
    public int calculateDes(int desMode, int algorithm, int keyType, int keyId, byte[] data, byte[] dataOut) {
        logfile.printLog(TAG + "calculateDes() start:desMode=" + desMode + ", algorithm:" + algorithm + ", keyType=" + keyType + ", keyId=" + keyId + "");
        int ret = -1;
        // Only desMode 0 and 1 are accepted. Anything else fails with -1 before the key type is
        // mapped.
        if (desMode != 1 && desMode != 0) {
            lastErrorCode = -1;
            return -1;
        }
        if (data == null || data.equals("")) {
            lastErrorCode = -1;
            return -1;
        }
        // Key type 0 is the master key (4, or 13 under AES). Types 1 to 4 use the working-key
        // table shared with loadWorkKey. An unknown type fails with -1.
        int mKeyType = 1;
        if (mAlg == 2) {
            // AES
            if (keyType == 0) {
                mKeyType = 13;
            } else if (1 == keyType) {
                mKeyType = 12;
            } else if (2 == keyType) {
                mKeyType = 11;
            } else if (3 == keyType || 4 == keyType) {
                mKeyType = 10;
            } else {
                // error
                lastErrorCode = -1;
                return -1;
            }
        } else {
            if (keyType == 0) {
                mKeyType = 4;
            } else if (1 == keyType) {
                mKeyType = 3;
            } else if (2 == keyType) {
                mKeyType = 2;
            } else if (3 == keyType || 4 == keyType) {
                mKeyType = 1;
            } else {
                // error
                lastErrorCode = -1;
                return -1;
            }
        }
        logfile.printLog(TAG + "calculateDes() ->data len:" + data.length);
        // desMode is inverted for Ped: desMode 1 is sent as 0 and desMode 0 as 1. algorithm is
        // forwarded unchanged. dataOut must be allocated by the caller, because Ped writes into
        // it.
        ret = Ped.getInstance().calcDes(mKeyType, keyId, data.length, data, dataOut, desMode == 1 ? 0 : 1, algorithm);
        // The logged output length is the array's allocated size, not a byte count reported by the
        // device.
        logfile.printLog(TAG + "calcDes:" + ret + ", dataOut len:" + ((ret == 0 && dataOut != null) ? dataOut.length : 0));
        lastErrorCode = ret;
        return ret;
    }


    /**
     * Starts an asynchronous PIN entry with the master/session key scheme. The caller's Bundle is
     * changed in place when defaults are added, and every later event goes to pinInputListener on
     * the callback below.
     */
    public void getPinBlockEx(final Bundle bundle, final PinInputListener pinInputListener) {
        logfile.getBundleStringLogOut(TAG + "getPinBlockEx:", bundle);
        // With no listener, the session is not started, and only lastErrorCode shows the failure.
        if (pinInputListener == null) {
            lastErrorCode = -1;
            logfile.printLog(TAG + "error listener is null");
            return;
        }
        try {
            // SDK level 26 is Android 8.0. This flag decides both the default pinAlgMode and which
            // event codes the callback expects.
            final boolean flag = Build.VERSION.SDK_INT >= 26;
            logfile.printLog(TAG + "android版本号是否大于8：" + flag);
            // Defaults are only added when the caller left them out. The default KeyUsage, 2 or 11
            // under AES, is the same code loadWorkKey assigns to flag 2.
            if (!bundle.containsKey("KeyUsage")) {
                if (mAlg == 2)
                    bundle.putInt("KeyUsage", 11);//AES
                else
                    bundle.putInt("KeyUsage", 2);
            }

            // pinAlgMode defaults to 8 under AES and 3 under SM4. Otherwise it is 1 below Android
            // 8 and 0 on Android 8 or later.
            if (!bundle.containsKey("pinAlgMode")) {
                int alg = mAlg;
                if (alg == 2)
                    bundle.putInt("pinAlgMode", 8);//AES
                else if (alg == 1)//国密SM4
                    bundle.putInt("pinAlgMode", 3);
                else {
                    bundle.putInt("pinAlgMode", 1);
                    if (flag)
                        bundle.putInt("pinAlgMode", 0);
                }
            }
            // onlinePin defaults to true when absent. Only the pre-Android-8 callback uses it,
            // together with the system property below.
            boolean isOnLine = bundle.getBoolean("onlinePin", true);
            Ped.getBundleStringLogOut(TAG + "getPinBlockEx MK/SK, param", bundle);
            String value = SystemProperties.getSystemProperty("urv.hw.tpsw", "");
            logfile.printLog(TAG + "urv.hw.tpsw:" + value);
            // istpsw is true only when the property equals the exact string "true"; an empty or
            // missing property gives false.
            final boolean istpsw = TextUtils.equals("true", value);
            if (mSeManager == null) {
                mSeManager = new SEManager();
            }
            // The Stub is an AIDL binder callback, so its events may arrive on a binder thread
            // rather than the caller's thread. The listener must be ready for that. getPinBlockEx
            // returns as soon as entry has started.
            mSeManager.getPinBlockEx(bundle, new IInputActionListener.Stub() {
                @Override
                public void onInputChanged(int type, int result, Bundle data) {
                    logfile.printLog(TAG + "getPinBlockEx===onInputChanged：type=" + type + ", result=" + result);
                    Ped.getBundleStringLogOut(TAG + "getPinBlockEx MK/SK===onInputChanged", data);

                    if (pinInputListener == null) {
                        lastErrorCode = -1;
                        logfile.printLog(TAG + "PinInputListener is null");
                        return;
                    }
                    // Below Android 8 there are two event tables. When istpsw and online are both
                    // true, 16 means cancel and 17 timeout. Otherwise 1 means cancel and -1
                    // timeout. Type 2 (key press) and type 0 (PIN block) behave the same in both
                    // tables.
                    if (!flag) {
                        if (istpsw && isOnLine) {
                            if (type == 2) {//按键输入
                                pinInputListener.onInput(result, type);
                            } else if (type == 0) {//获取PIN block
                                lastErrorCode = type;
                                // For type 0, result 0 is reported as onConfirm(null, true). Any
                                // other result hands over the raw pinBlock from the event data,
                                // which may be null.
                                if (result == 0) {
                                    pinInputListener.onConfirm(null, true);
                                } else {
                                    byte[] pinBlock = data.getByteArray("pinBlock");
                                    logfile.printLog(TAG + "getPinBlock len:" + (pinBlock == null ? 0 : pinBlock.length));
                                    pinInputListener.onConfirm(pinBlock, false);
                                }
                            } else if (type == 16) {//取消
                                lastErrorCode = type;
                                pinInputListener.onCancel();
                            } else if (type == 17) {//超时
                                lastErrorCode = type;
                                pinInputListener.onTimeOut();
                            } else {
                                lastErrorCode = type;
                                pinInputListener.onError(type);
                            }
                        } else {
                            if (type == 2) {
                                pinInputListener.onInput(result, type);
                            } else if (type == 0) {
                                lastErrorCode = type;
                                if (result == 0) {
                                    pinInputListener.onConfirm(null, true);
                                } else {
                                    byte[] pinBlock = data.getByteArray("pinBlock");
                                    logfile.printLog(TAG + "getPinBlock len:" + (pinBlock == null ? 0 : pinBlock.length));
                                    pinInputListener.onConfirm(pinBlock, false);
                                }
                            } else if (type == 1) {//取消
                                lastErrorCode = 1;
                                pinInputListener.onCancel();
                            } else if (type == -1) {//超时
                                lastErrorCode = -1;
                                pinInputListener.onTimeOut();
                            } else {
                                lastErrorCode = type;
                                pinInputListener.onError(type);
                            }
                        }
                    }
                    //android 8.0版本及以上
                    else {
                        // On Android 8 and later, type 0 with no pinBlock key, a zero result or an
                        // empty block is reported as onConfirm(null, true). Only a non-empty block
                        // is passed through raw.
                        if (type == 2) {
                            pinInputListener.onInput(result, type);
                        } else if (type == 0) {
                            lastErrorCode = type;
                            if (!data.containsKey("pinBlock")) {
                                pinInputListener.onConfirm(null, true);
                            } else if (result == 0) {
                                pinInputListener.onConfirm(null, true);
                            } else {
                                byte[] pinBlock = data.getByteArray("pinBlock");
                                if (pinBlock != null && pinBlock.length > 0) {
                                    logfile.printLog(TAG + "getPinBlock len:" + pinBlock.length);
                                    pinInputListener.onConfirm(pinBlock, false);
                                } else {
                                    pinInputListener.onConfirm(null, true);
                                }
                            }
                        } else if (type == 1) {
                            lastErrorCode = type;
                            if (result != 0) {
                                lastErrorCode = result;
                                pinInputListener.onError(result);
                            } else {
                                byte[] pinBlock = data.getByteArray("pinBlock");
                                if (pinBlock != null && pinBlock.length > 0) {
                                    // BCD output is doubled into ASCII. For example, an 8-byte
                                    // block becomes 16 bytes before it is handed to onConfirm.
                                    byte[] pinBlock_out = new byte[pinBlock.length * 2];
                                    logfile.printLog(TAG + "getPinBlock BCD len:" + pinBlock.length);
                                    Funs.BcdToAsc(pinBlock_out, pinBlock, pinBlock_out.length);

                                    logfile.printLog(TAG + "getPinBlock ASC len:" + pinBlock_out.length);
                                    pinInputListener.onConfirm(pinBlock_out, false);
                                } else {
                                    pinInputListener.onConfirm(null, true);
                                }
                            }
                        } else if (type == 3) {
                            lastErrorCode = type;
                            if (result != 0) {
                                lastErrorCode = result;
                                pinInputListener.onError(result);
                            } else {
                                byte[] pinBlock = data.getByteArray("pinBlock");
                                if (pinBlock != null && pinBlock.length > 0) {
                                    byte[] pinBlock_out = new byte[pinBlock.length * 2];
                                    logfile.printLog(TAG + "getPinBlock BCD len:" + pinBlock.length);
                                    Funs.BcdToAsc(pinBlock_out, pinBlock, pinBlock_out.length);
                                    logfile.printLog(TAG + "getPinBlock ASC len:" + pinBlock_out.length);
                                    pinInputListener.onConfirm(pinBlock_out, false);
                                } else {
                                    pinInputListener.onConfirm(null, true);
                                }
                            }
                        } else if (type == 16) {
                            lastErrorCode = type;
                            pinInputListener.onCancel();
                        } else if (type == 17) {
                            lastErrorCode = type;
                            pinInputListener.onTimeOut();
                        } else {
                            lastErrorCode = type;
                            pinInputListener.onError(type);
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Covers failures while preparing the bundle or starting entry. Exceptions thrown
            // later inside the callback do not reach this catch.
            e.printStackTrace();
            lastErrorCode = -1;
            logfile.printLog(TAG + "MESSAGE_GETPINBLOCKEX:" + e.getMessage());
            pinInputListener.onError(-99);
        }
    }

    /**
     * Description:结束PIN输入事件
     *
     * @param status
     */
    public void EndPinInputEvent(int status) {
        // Passes status to SEManager to end a running PIN-entry session, creating the shared
        // manager first if it is still null.
        logfile.printLog(TAG + "EndPinInputEvent Event:" + status);
        if (mSeManager == null) {
            mSeManager = new SEManager();
        }
        mSeManager.endPinInputEvent(status);

    }

    /**
     * Starts asynchronous DUKPT PIN entry. Events go to onConfirm_dukpt, which takes the PIN block
     * and the KSN.
     */
    public void GetDukptPinBlock(Bundle bundle, PinInputListener pinInputListener) {
        logfile.printLog(TAG + "GetDukptPinBlock");
        if (LogOutEnable)
            logfile.getBundleStringLogOut(TAG + "GetDukptPinBlock:", bundle);
        if (pinInputListener == null) {
            lastErrorCode = -1;
            logfile.printLog(TAG + "listener is null");
            return;
        }
        try {
            // KeyUsage 2 and pinAlgMode 10 always overwrite whatever the caller put in the bundle,
            // unlike the default-only logic in getPinBlockEx.
            int keyUsage = 2;

            bundle.putInt("KeyUsage", keyUsage);
            bundle.putInt("pinAlgMode", 10);
            Ped.getBundleStringLogOut(TAG + "GetDukptPinBlock, param", bundle);
            if (mSeManager == null) {
                mSeManager = new SEManager();
            }
            mSeManager.getPinBlockEx(bundle, new IInputActionListener.Stub() {
                @Override
                public void onInputChanged(int type, int result, Bundle data) {
                    logfile.printLog(TAG + "GetDukptPinBlock===onInputChanged：type=" + type + ", result=" + result);
                    Ped.getBundleStringLogOut(TAG + "GetDukptPinBlock===onInputChanged", data);
                    if (pinInputListener == null) {
                        lastErrorCode = -1;
                        logfile.printLog(TAG + "PinInputListener is null");
                        return;
                    }
                    if (type == 2) {
                        pinInputListener.onInput(result, type);
                    } else if (type == 0) {
                        lastErrorCode = type;
                        if (!data.containsKey("pinBlock")) {
                            pinInputListener.onConfirm_dukpt(null, null);
                        } else if (result == 0) {
                            pinInputListener.onConfirm_dukpt(null, null);
                        } else {
                            byte[] pinBlock = data.getByteArray("pinBlock");
                            if (pinBlock != null && pinBlock.length > 0) {
                                logfile.printLog(TAG + "getPinBlock len:" + pinBlock.length);
                                pinInputListener.onConfirm_dukpt(pinBlock, null);
                            } else {
                                pinInputListener.onConfirm_dukpt(null, null);
                            }
                        }
                    } else if (type == 32) {
                        lastErrorCode = type;
                        if (result != 0) {
                            lastErrorCode = result;
                            pinInputListener.onError(result);
                        } else {
                            byte[] pinBlock = data.getByteArray("pinBlock");
                            if (pinBlock != null && pinBlock.length > 0) {
                                byte[] pinBlock_out = new byte[pinBlock.length * 2];
                                logfile.printLog(TAG + "getPinBlock BCD len:" + pinBlock.length);
                                byte[] ksn = data.getByteArray("ksn");
                                logfile.printLog(TAG + "getksn:" + HexConverter.toHexString(ksn));
                                Funs.BcdToAsc(pinBlock_out, pinBlock, pinBlock_out.length);
                                logfile.printLog(TAG + "getPinBlock ASC len:" + pinBlock_out.length);
                                pinInputListener.onConfirm_dukpt(pinBlock_out, ksn);
                            } else {
                                pinInputListener.onConfirm_dukpt(null, null);
                            }
                        }
                    } else if (type == 16) {
                        lastErrorCode = 16;
                        pinInputListener.onCancel();
                    } else if (type == 17) {
                        lastErrorCode = 17;
                        pinInputListener.onTimeOut();
                    } else {
                        // Unrecognised events store the type in lastErrorCode but pass result, not
                        // type, to onError.
                        lastErrorCode = type;
                        pinInputListener.onError(result);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            // An exception here sets lastErrorCode to -1 and reports onError(-99).
            lastErrorCode = -1;
            logfile.printLog(TAG + "MESSAGE_ENTERPIN_BUKPT:" + e.getMessage());
            pinInputListener.onError(-99);
        }
    }

    /**
     * AES DUKPT variant of GetDukptPinBlock, with the same event handling. Only pinAlgMode is
     * forced, to 11; KeyUsage stays as the caller set it.
     */
    public void GetDukptAesPinBlock(Bundle bundle, PinInputListener pinInputListener) {
        logfile.printLog(TAG + "GetDukptAesPinBlock");
        if (LogOutEnable)
            logfile.getBundleStringLogOut(TAG + "GetDukptAesPinBlock:", bundle);
        if (pinInputListener == null) {
            lastErrorCode = -1;
            logfile.printLog(TAG + "listener is null");
            return;
        }
        try {
            bundle.putInt("pinAlgMode", 11);
            Ped.getBundleStringLogOut(TAG + "GetDukptAesPinBlock, param", bundle);

            if (mSeManager == null) {
                mSeManager = new SEManager();
            }
            mSeManager.getPinBlockEx(bundle, new IInputActionListener.Stub() {
                @Override
                public void onInputChanged(int type, int result, Bundle data) {
                    logfile.printLog(TAG + "GetDukptAesPinBlock===onInputChanged：type=" + type + ", result=" + result);
                    Ped.getBundleStringLogOut(TAG + "GetDukptAesPinBlock===onInputChanged", data);
                    if (pinInputListener == null) {
                        lastErrorCode = -1;
                        logfile.printLog(TAG + "PinInputListener is null");
                        return;
                    }

                    if (type == 2) {
                        pinInputListener.onInput(result, type);
                    } else if (type == 0) {
                        lastErrorCode = type;
                        if (!data.containsKey("pinBlock")) {
                            pinInputListener.onConfirm_dukpt(null, null);
                        } else if (result == 0) {
                            pinInputListener.onConfirm_dukpt(null, null);
                        } else {
                            byte[] pinBlock = data.getByteArray("pinBlock");
                            if (pinBlock != null && pinBlock.length > 0) {
                                logfile.printLog(TAG + "getPinBlock len:" + pinBlock.length);
                                pinInputListener.onConfirm_dukpt(pinBlock, null);
                            } else {
                                pinInputListener.onConfirm_dukpt(null, null);
                            }
                        }
                    } else if (type == 32) {
                        lastErrorCode = type;
                        if (result != 0) {
                            lastErrorCode = result;
                            pinInputListener.onError(result);
                        } else {
                            byte[] pinBlock = data.getByteArray("pinBlock");
                            if (pinBlock != null && pinBlock.length > 0) {
                                byte[] pinBlock_out = new byte[pinBlock.length * 2];
                                logfile.printLog(TAG + "getPinBlock BCD len:" + pinBlock.length);
                                byte[] ksn = data.getByteArray("ksn");
                                logfile.printLog(TAG + "getksn:" + HexConverter.toHexString(ksn));
                                Funs.BcdToAsc(pinBlock_out, pinBlock, pinBlock_out.length);
                                logfile.printLog(TAG + "getPinBlock ASC len:" + pinBlock_out.length);
                                pinInputListener.onConfirm_dukpt(pinBlock_out, ksn);
                            } else {
                                pinInputListener.onConfirm_dukpt(null, null);
                            }
                        }

                    } else if (type == 16) {
                        lastErrorCode = 16;
                        pinInputListener.onCancel();
                    } else if (type == 17) {
                        lastErrorCode = 17;
                        pinInputListener.onTimeOut();
                    } else {
                        // As in GetDukptPinBlock, the type goes into lastErrorCode while onError
                        // receives result.
                        lastErrorCode = type;
                        pinInputListener.onError(result);
                    }
                }
            });
        } catch (Exception e) {
            // Starting entry failed, so the listener is told with error -99.
            e.printStackTrace();
            lastErrorCode = 0;
            logfile.printLog(TAG + "MESSAGE_ENTERPIN_BUKPT:" + e.getMessage());
            pinInputListener.onError(-99);
        }
    }
}
