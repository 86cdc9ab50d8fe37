/*
 * Binds a native library named NfcApi and exposes its kernel, AID, CAPK, track, DUKPT and
 * configuration functions as static native methods, alongside static callback methods that pass
 * events to a listener. The library is loaded once in the static initializer. A failure there is
 * logged and swallowed, leaving the class usable but making each native call throw
 * UnsatisfiedLinkError. Two listener references are kept in static fields and replaced by their
 * setters; the five callbacks read only the pay-pass listener and do nothing while it is null.
 * Text arrives as byte arrays and is decoded as GBK before reaching the listener, while the
 * transaction result is narrowed to one byte.
 */
package com.selderix.paypassApi;

import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.ContactlessAidData;
import com.selderix.i9000s.api.emv.LOG;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class PayPassApiJni {
    static JniCheckCardListener mJniCheckCardListener = null;
    /**
     * Static, so one listener serves every caller in the process. setPayPassListener overwrites
     * it, and null disables all callbacks below.
     */
    static JniPayPassListener mJniPayPassListener = null;

    public interface JniCheckCardListener {
    }

    /**
     * Events a transaction flow receives: a prompt with a code, a request to go online, a PIN
     * request with two int flags, a one-byte result, and an error with a code. Each String
     * argument may be null when GBK decoding fails.
     */
    public interface JniPayPassListener {
        void requestTipsConfirm(int code, String value);

        void onRequestOnline();

        void requestImportPin(int isUseCachePin, int onlinePinType, String value);

        void onTransResult(byte result);

        void onErrorInfor(int code, String value);
    }

    static {
        // Catching Error covers UnsatisfiedLinkError, so a failed load leaves only a log entry and
        // the failure surfaces at the first native call.
        try {
            System.loadLibrary("NfcApi");
            LOG.d("emvlog", "load  NfcApi lib so OK");
        } catch (Error e) {
            e.printStackTrace();
            LOG.e("emvlog", "load  NfcApi lib so fail=" + e.toString());
        }
    }

    /***APP环境配置接口***/
    public static native void NativeSetConfigInfor(int cmd, byte[] data, int datalen);

    /***寻卡接口***/
    public static native void NativeCheckCard(int mode);

    /***初始化内核接口***/
    public static native int NativeInitialKernel();

    /***导入AID接口***/
    public static native int NativeUpdateAID(byte[] data, int datalen);

    /***清除所有AID***/
    public static native int NativeAIDClear();

    /***AID 列表***/
    public static native int NativeUpdateAIDList(byte[] data, int datalen);

    public static native int NativeAIDListClear();

    /***导入CAPK***/
    public static native int NativeUpdateCAPK(byte[] data, int datalen);

    /***删除CAPK***/
    public static native int NativeDeleteCAPK(byte[] data, int datalen);

    /***终止交易***/
    public static native void NativeAbortPayPass();

    /***获取内核数据***/
    public static native int NativeGetTagValue(int tag, byte[] data);

    /***导入后台数据***/
    public static native int NativeImportOnlineResp(int cmd, byte[] data, int datalen, byte[] extradata, int extradata_len);

    /***导入PIN***/
    public static native int NativeImportPin(byte[] pinData, int datalen);

    /***导入安全终端数据***/
    public static native int NativeSetTermPara(byte[] data, int datalen);

    /***清除内核CAPK***/
    public static native int NativeCAPKClear();


    public static native int NativeClearKernelTransLog(int type, byte[] data, int datalen);

    /***加密磁条卡数据***/
    public static native int NativeGetEncryptEmvTrack(byte[] dataout, int[] doLen, byte[] ctlxData);

    /***处理paypass交易***/
    public static native void NativeProcessPayPassKernel(int TransType, int ProcModeCtl, long amount, long otherAmount, int countryCode, int transCurrencyCode, int TerminalID, int pos_code, int expect_cardtype);

    public static native int NativeGetMstripFlag();

    public static native int GetFormatEmvTrack(byte[] outBuffer, int[] outBufferLen);

    /***加密数据***/
    public static native int NativeDukptEcryptData(int keyType, int keyIndex, byte[] dataIn, int datainLen, byte[] dataout, int[] doLen, byte[] ctlxData);

    /***dukpt密钥加载***/
    public static native int NativeDukptInitial(int keyType, byte[] ipek, int ipek_len, byte[] ksn, int ksn_len, byte[] keychecksum, int keychecksumlen);

    /***log输出***/
    public static native void NativeLogOutEnable(int i);


    /***获取公钥列表***/
    public static native int getCAPKList(byte[] capkList);

    /***获取AID列表***/
    public static native int getAIDList(byte[] aidList);

    public static native ArrayList<CAPK> getCAPKDetail();

    public static native ArrayList<ContactlessAidData> getAIDDetail();

    public static native int GetTLV(int tag, byte[] data);

    public static native int IsRupayLegacyMode();
    public static native int EnableBeeper(int EnableFlag);
    public static native int IsI9100Mode(int flag);
    public static native int IsTransTypeMatchAID(int j);
    public static native int EnableRefundCVMForVisa(int flag);
    public static native int GetKernelVersion(int kernelNo, int verNo, byte[] retbuf);
    public static native int GetCardType();
    public static native void ImportModelNameToKernel(String modelname);

    public static void setCheckCardListener(JniCheckCardListener listener) {
        mJniCheckCardListener = listener;
    }

    public static void setPayPassListener(JniPayPassListener listener) {
        mJniPayPassListener = listener;
    }

    /**
     * Message bytes are decoded as GBK. If that charset is unavailable, str stays null and the
     * listener is still called with the code. A null buf throws NullPointerException from the
     * String constructor.
     */
    public static void callBackOnErrorInfor(int code, byte[] buf) {
        if (mJniPayPassListener != null) {
            String str = null;
            try {
                str = new String(buf, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mJniPayPassListener.onErrorInfor(code, str);
        }
    }

    /**
     * Uses the same GBK decoding path as callBackOnErrorInfor, ending in requestTipsConfirm
     * instead.
     */
    public static void callBackRequestTipsConfirm(int code, byte[] buf) {
        if (mJniPayPassListener != null) {
            String str = null;
            try {
                str = new String(buf, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mJniPayPassListener.requestTipsConfirm(code, str);
        }
    }

    /**
     * The mask keeps only the low byte, so 256 arrives as 0 and 200 (0xC8) arrives as (byte)-56.
     */
    public static void callBackOnTransResult(int result) {
        if (mJniPayPassListener != null) {
            mJniPayPassListener.onTransResult((byte) (result & 0xFF));
        }
    }

    public static void callBackOnRequestOnline() {
        if (mJniPayPassListener != null) {
            mJniPayPassListener.onRequestOnline();
        }
    }

    /**
     * isUseCachePin and onlinePinType are passed on untouched and only buf is converted to text,
     * so a decoding failure still delivers both flags, with a null string.
     */
    public static void callBackRequestImportPin(int isUseCachePin, int onlinePinType, byte[] buf) {
        if (mJniPayPassListener != null) {
            String str = null;
            try {
                str = new String(buf, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mJniPayPassListener.requestImportPin(isUseCachePin, onlinePinType, str);
        }
    }

}
