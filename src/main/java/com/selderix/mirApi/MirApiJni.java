/*
 * Binds a native library named MirApi and exposes its functions as static native methods, plus
 * static callback methods that pass events on to one registered listener. The library is loaded
 * once in the static initializer. If loading fails, the Error is logged and swallowed, so the
 * class still initializes but each later native call throws UnsatisfiedLinkError. The listener
 * type comes from PayPassApiJni, but the field here is separate, so a listener set on
 * PayPassApiJni does not receive these callbacks. While no listener is set, every callback does
 * nothing.
 */
package com.selderix.mirApi;

import com.selderix.i9000s.api.emv.CAPK;
import com.selderix.i9000s.api.emv.ContactlessAidData;
import com.selderix.i9000s.api.emv.LOG;
import com.selderix.paypassApi.PayPassApiJni;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class MirApiJni {
    static {
        // Catching Error rather than Exception is what lets an UnsatisfiedLinkError from the
        // library load be logged instead of aborting class initialization.
        try {
            System.loadLibrary("MirApi");
            LOG.d("emvlog", "load  MirApi lib so OK");
        } catch (Error e) {
            e.printStackTrace();
            LOG.e("emvlog", "load  MirApi lib so fail=" + e.toString());
        }
    }

    public static native void NativeSetConfigInfor(int cmd, byte[] data, int datalen);
    public static native void NativeCheckCard(int mode);
    public static native int NativeInitialKernel();
    public static native int NativeUpdateAID(byte[] data, int datalen);
    public static native int  NativeAIDClear();
    public static native int  NativeUpdateAIDList(byte[] data, int datalen);
    public static native int  NativeAIDListClear();
    public static native int NativeUpdateCAPK(byte[] data, int datalen);
    public static native int NativeDeleteCAPK(byte[] data, int datalen);
    public static native void NativeAbortMir();
    public static native int NativeGetTagValue(int tag, byte[] data);
    public static native int NativeImportOnlineResp(int cmd, byte[] data, int datalen, byte[] data1, int data1Len);
    public static native int NativeImportPin(byte[] pin, int pinlen);
    public static native int NativeSetTermPara(byte[] data, int datalen);
    public static native int NativeCAPKClear();
    public static native int NativeClearKernelTransLog(int cmd, byte[] data, int datalen);


    public static native int getAIDList(byte[] aidList);
    public static native int getCAPKList(byte[] capkList);
    public static native ArrayList<CAPK> getCAPKDetail();
    public static native ArrayList<ContactlessAidData> getAIDDetail();

    public static native int NativeGetEncryptEmvTrack(byte[] dataout,int[] doLen ,byte[]   ctlxData );
    public static native void NativeLogOutEnable(int i);
    public static native int NativeSetMirPPSE(byte[] data, int datalen);


    public static native void NativeProcessMirKernel(int i_emvctl_type, int i_ProcModeCtl, long aaumount, long OtherAmount, int CountryCode, int TransCurrencyCode, int TerminalID, int pos_code, int expect_cardtype);

    /**
     * Single static slot read by all five callbacks. setPayPassListener overwrites it, and null
     * turns every callback into a no-op.
     */
    static PayPassApiJni.JniPayPassListener mJniPayPassListener = null;

    public static void setPayPassListener(PayPassApiJni.JniPayPassListener listener) {
        mJniPayPassListener = listener;
    }

    /**
     * Decodes the message bytes as GBK and forwards them with the code. If the charset is
     * unsupported, the listener still gets the code with a null string. buf must be non-null,
     * since the String constructor rejects null.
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

    public static void callBackOnTransResult(int result) {
        if (mJniPayPassListener != null) {
            // Only the low 8 bits survive the mask and cast: a result of 0x1FF becomes (byte)0xFF,
            // which is -1 as a signed byte.
            mJniPayPassListener.onTransResult((byte) (result & 0xFF));        }
    }

    public static void callBackOnRequestOnline() {
        if (mJniPayPassListener != null) {
            mJniPayPassListener.onRequestOnline();
        }
    }

    /**
     * The two int arguments pass through unchanged and only buf is decoded as GBK, so a decoding
     * failure still delivers both flags, with a null message.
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
