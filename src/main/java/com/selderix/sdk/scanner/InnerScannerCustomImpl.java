/*
 * Runs a one-shot camera barcode scan inside a caller-supplied view and reports the outcome
 * through a ScannerListener. startScan reads the camera, timeout and disabled-symbology options
 * from a Bundle and posts a start message to a handler on the context's main looper. That handler
 * configures the decode engine, attaches the camera preview to the view and schedules a timeout. A
 * decoded result arrives through receivedDecodedData, is converted to text and posted back to the
 * handler. The success, cancel and timeout messages each close the camera before calling the
 * listener.
 */
package com.selderix.sdk.scanner;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.imagealgorithm.client.ChineseHandle;
import com.quatevia.barcode.DecodeEngine;
import com.quatevia.barcode.SymbologyData;
import com.quatevia.barcode.SymbologySettingItem;
import com.quatevia.barcode.camera.DecoderLibrary;
import com.selderix.file.logfile;
import com.selderix.sdk.scanner.listener.ScannerListener;

public class InnerScannerCustomImpl  implements DecoderLibrary.DecoderLibraryCallBack {


    private final static String TAG = "SELDERIX_printLog===>InnerScannerCustomImpl";
    public static InnerScannerCustomImpl mInnerScannerCustom;
    /**
     * Static, so the torch state is shared across instances. closeCamera clears it whenever it
     * turns the torch off.
     */
    private static boolean IS_OpenFlash = false;
    private static final long BULK_MODE_SCAN_DELAY_MS = 100;
    long  BULK_MODE_DELAY_MS = 100;
    public Context mContext;
    public ViewGroup mView;
    /**
     * 0 selects the front camera in startScanning, and any other value selects the back camera.
     */
    private int mCameraId = 1;
    private ScannerListener mOnScannedListener;
    private PortalHandler mHandler;
    public View cameraPreview;
    /**
     * In seconds, converted to milliseconds when the timeout message is scheduled; zero or a
     * negative value schedules no timeout.
     */
    private int timeOut = 30;


    private DecoderLibrary mDecodeLibrary;

    private static final int MSG_SCAN_TIMEOUT = 0x01;
    private static final int MSG_SCAN_INIT = 0x02;
    private static final int MSG_SCAN_START = 0x03;
    private static final int MSG_SCAN_CANCEL = 0x05;
    private static final int MSG_SCAN_SUCCESS = 0x06;


    /**
     * Creates the shared instance on the first call. Later calls return that instance and ignore
     * their context argument.
     */
    public static InnerScannerCustomImpl getInstance(Context context) {
        if (mInnerScannerCustom == null) {
            mInnerScannerCustom = new InnerScannerCustomImpl(context);
        }
        return mInnerScannerCustom;
    }

    public InnerScannerCustomImpl(Context context) {
        mContext = context;
        // The handler is bound to the main looper, so every message, including the start request,
        // is handled on the main thread.
        mHandler = new PortalHandler(mContext.getMainLooper());

    }

    private void init(String[] codeTypeList_disable) {
        // Must run before setSymbologySettings, which queries the engine's code type list.
        DecodeEngine.init(mContext, "00010001201606171404350001000009");
        setSymbologySettings(codeTypeList_disable);

    }


    private void setSymbologySettings(String[] codeTypeList_disable) {
        SymbologySettingItem[] codeTypeList = DecodeEngine.GetCodeTypeList();
        logfile.printLog(TAG + "===setSymbologySettings");
        if (codeTypeList != null) {
            SymbologySettingItem codeType;
            String symName;
            // enable every symbology, then disable the requested ones
            for (int i = 0; i < codeTypeList.length; i++) {
                codeType = codeTypeList[i];
                if (codeType != null) {
                    symName = codeType.getName();
                    logfile.printLog(TAG + "===symName: " + symName);
                    DecodeEngine.setCodeTypeOnAndOff(symName, 1);
                }
            }

            logfile.printLog(TAG + "===codeTypeList_disable");
            // Each name in the disable list goes to the engine unchanged. A null or empty array
            // leaves every symbology enabled.
            if (codeTypeList_disable != null && codeTypeList_disable.length >= 0) {
                for (int item = 0; item < codeTypeList_disable.length; item++) {
                    String codetype = codeTypeList_disable[item];
                    logfile.printLog(TAG + "===codeTypeList_disable: " + codetype);
                    DecodeEngine.setCodeTypeOnAndOff(codetype, 0);
                }
            }
        }
    }


    public void startScan(Context context, View view, Bundle scanParams, ScannerListener mOnScannedListener) {
        logfile.getBundleStringLogOut(TAG + "===startScan", scanParams);
        if (mHandler == null) {
            mHandler = new PortalHandler(mContext.getMainLooper());
        }
        if (mContext == null) {
            mContext = context;
        }
        mView = (ViewGroup) view;
        // The Bundle defaults are back camera (1) and a 30-second timeout.
        mCameraId = scanParams.getInt("cameraId", 1);
        timeOut = scanParams.getInt("timeOut", 30);
        String[] codeTypeList_disable = scanParams.getStringArray("codeType_disable");
        logfile.printLog(TAG + "===codeTypeList_disable: " + codeTypeList_disable);
        this.mOnScannedListener = mOnScannedListener;
        if (mHandler != null) {
            // Scanning is started through the handler rather than directly, so startScanning,
            // which adds the preview view to mView, runs on the main thread as Android view
            // changes require. The timeout travels in arg1 and the disable list in obj.
            Message msg = mHandler.obtainMessage(MSG_SCAN_START);
            msg.arg1 = timeOut;
            msg.obj = codeTypeList_disable;
            mHandler.sendMessage(msg);
        }
    }


    public void stopScan() {
        logfile.printLog(TAG + "===stopScan");
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_SCAN_CANCEL);
        }
    }

    public void switchFlash(boolean state) {
        logfile.printLog(TAG + "===switchFlash: " + state);
        // Acts only with an open decoder and a back camera, and the flag skips redundant toggles.
        if (mDecodeLibrary != null && mCameraId != 0) {
            if (state && !IS_OpenFlash) {
                mDecodeLibrary.switchTorch(true);
                IS_OpenFlash = true;
            } else if (!state && IS_OpenFlash) {
                mDecodeLibrary.switchTorch(false);
                IS_OpenFlash = false;
            }
        }

    }

    public void startScanning(int timeOut, String[] codeTypeList_disable) {
        init(codeTypeList_disable);
        try {
            // If obtaining the decoder or setting the camera type throws, the listener gets error
            // -2999 and the method returns before any preview is attached or any timeout is
            // scheduled.
            mDecodeLibrary = DecoderLibrary.sharedObject(mContext);
            if (mCameraId == 0) {
                mDecodeLibrary.setCameraType(DecoderLibrary.CameraType.FrontFacing);
            } else {
                mDecodeLibrary.setCameraType(DecoderLibrary.CameraType.BackFacing);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mOnScannedListener != null) {
                mOnScannedListener.onError(-2999, e.getMessage());
            }
            return;
        }
        mDecodeLibrary.setCallback(this);
        cameraPreview = mDecodeLibrary.getCameraPreview();
        // mView is the ViewGroup cast in startScan, so startScan must have run first.
        mView.addView(cameraPreview);
        if (mDecodeLibrary != null) {
            mDecodeLibrary.startCameraPreview();
            mDecodeLibrary.startDecoding();
        }
        // Clears any pending timeout from an earlier run before scheduling a new one. Example: a
        // timeOut of 30 fires MSG_SCAN_TIMEOUT after 30000 ms.
        mHandler.removeMessages(MSG_SCAN_TIMEOUT);
        if (timeOut > 0) {
            mHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT, timeOut * 1000);
        }
    }


    @Override
    public void receivedDecodedData(SymbologyData data) {
        logfile.printLog(TAG + "===receivedDecodedData");
        // Stops decoding and preview at once. The camera itself is closed later, when
        // MSG_SCAN_SUCCESS is handled.
        stopScanning();
        if (mHandler != null) {
            byte[] bytes = data.getBytes();
            if (bytes != null) {
                int mDecodeDataLength = data.getByteCount();
                int[] intdata = new int[bytes.length];
                for (int i = 0; i < bytes.length; i++) {
                    // Masking turns the signed bytes into values from 0 to 255. For example, byte
                    // -61 becomes 195 before the text conversion.
                    intdata[i] = (bytes[i]&0xff);
                }
                String result = ChineseHandle.chineseBarcode(intdata);
                logfile.printLog(TAG + "+==result: " + result);
                // Posting the result puts closeCamera and onSuccess on the handler's thread. The
                // "length" entry is stored, but the handler reads only "data".
                Message msg = Message.obtain(mHandler, MSG_SCAN_SUCCESS);
                Bundle bundle = new Bundle();
                bundle.putString("data", result);
                bundle.putInt("length", mDecodeDataLength);
                msg.setData(bundle);
                msg.sendToTarget();
            }
        }
    }

    public void stopScanning() {
        if (mDecodeLibrary != null) {
            mDecodeLibrary.stopDecoding();
            mDecodeLibrary.stopCameraPreview();
        }
    }

    /**
     * Calling this again does no harm: a second call finds cameraPreview and mDecodeLibrary null
     * and only clears the timeout message. removeAllViews empties the whole host view, not only
     * the preview.
     */
    public void closeCamera() {
        if (cameraPreview != null) {
            mView.removeAllViews();
        }
        cameraPreview = null;
        if (mHandler != null)
            mHandler.removeMessages(MSG_SCAN_TIMEOUT);
        if (mDecodeLibrary != null) {
            // The torch is turned off before the camera closes, and the flag is reset so that a
            // later switchFlash(true) is not skipped.
            if (IS_OpenFlash) {
                mDecodeLibrary.switchTorch(false);
                IS_OpenFlash = false;
            }
            mDecodeLibrary.stopDecoding();
            mDecodeLibrary.stopCameraPreview();
            mDecodeLibrary.closeCamera();
        }
        mDecodeLibrary = null;
    }


    /**
     * Every terminal message releases the camera through closeCamera before the listener is
     * notified, so listener code runs with the scan already torn down.
     */
    private class PortalHandler extends Handler {
        public PortalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCAN_START:
                    int timeOut = msg.arg1;
                    String[] codeTypeList_disable = (String[]) msg.obj;
                    startScanning(timeOut, codeTypeList_disable);
                    break;

                case MSG_SCAN_SUCCESS:
                    closeCamera();
                    // The decoded text is read from the "data" entry of the Bundle built in
                    // receivedDecodedData.
                    String codes = msg.getData().getString("data");
                    if (mOnScannedListener != null) {
                        mOnScannedListener.onSuccess(codes);
                    }
                    break;
                case MSG_SCAN_CANCEL:
                    closeCamera();
                    if (mOnScannedListener != null) {
                        mOnScannedListener.onCancel();
                    }
                    break;
                case MSG_SCAN_TIMEOUT:
                    closeCamera();
                    if (mOnScannedListener != null) {
                        mOnScannedListener.onTimeout();
                    }
                    break;

                default:
                    break;
            }
        }

    }
}
