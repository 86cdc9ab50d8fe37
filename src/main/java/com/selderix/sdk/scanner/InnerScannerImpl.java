/*
 * Runs one camera barcode-scan session at a time in a full-screen CaptureDialog and reports its
 * outcome to a ScannerListener at most once. startScan stores the listener and posts
 * MSG_SCAN_START to a handler on the main looper; the handler shows the dialog and schedules
 * MSG_SCAN_TIMEOUT. The session then ends on whichever comes first: a decode callback, the
 * timeout, a dialog cancel, or stopScan. Each ending path removes the pending timeout, dismisses
 * the dialog and clears mOnScannedListener, so later events find no listener to notify. The busy
 * flag and the dialog's showing state together reject overlapping startScan calls.
 */
package com.selderix.sdk.scanner;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.imagealgorithm.client.CaptureDialog;
import com.selderix.file.logfile;
import com.selderix.sdk.scanner.listener.ScannerListener;

public class InnerScannerImpl implements CaptureDialog.DecodeCallback {

    private static final String TAG = "UROVO_printLog===>" + InnerScannerImpl.class.getSimpleName();

    /**
     * Lazily created shared instance returned by getInstance.
     */
    public static InnerScannerImpl mInnerScanner = null;
    public Context mContext;
    /**
     * Busy flag. startScan sets it before the start message is handled, so a second startScan made
     * before the dialog is showing is still rejected. Every ending path and stopScan clear it.
     */
    private boolean mWorkLonely = false;

    private static final int MEG_INNER_TIMEOUT = 1;
    private static final int MSG_SCAN_TIMEOUT = 2;
    private static final int MSG_SCAN_START = 3;
    private static final int MSG_SCAN_STOP = 4;
    private static final int MSG_SCAN_CANCEL = 5;

    private ScannerListener mOnScannedListener;
    boolean hwScanner;
    private PortalHandler mHandler;
    CaptureDialog captureDialog;
    /**
     * Camera index written into the dialog bundle; it defaults to 1 (Constant.CameraID.BACK) until
     * startScan overwrites it.
     */
    int mCameraId = 1;
    /**
     * Only the first call constructs an instance, so the context of later calls is ignored here,
     * though startScan replaces mContext for each session.
     */
    public static InnerScannerImpl getInstance(Context context) {
        if (mInnerScanner == null) {
            mInnerScanner = new InnerScannerImpl(context);
        }
        return mInnerScanner;
    }

    public InnerScannerImpl(Context context) {
        mContext = context;
        // The handler is bound to the main looper, so dialog creation, timeouts and handler-driven
        // listener callbacks all run on the main thread, whatever thread calls startScan or
        // stopScan.
        mHandler = new PortalHandler(mContext.getMainLooper());
    }

    /**
     * Decoder callback. Result 0 delivers data to onSuccess, -2001 goes to onCancel, and any other
     * code goes to onError with -2999 and a null message. The listener is then cleared so the
     * session reports only once, and the dialog is dismissed if it is still shown.
     */
    @Override
    public void onDecodeComplete(int result, String data) {
        mWorkLonely = false;
        // Cancels the pending timeout so MSG_SCAN_TIMEOUT cannot fire onTimeout after a result has
        // been delivered.
        if (mHandler != null)
            mHandler.removeMessages(MSG_SCAN_TIMEOUT);
        logfile.printLog(TAG + "onScanResult start ");
        if (mOnScannedListener != null) {
            try {
                if (result == 0) {
                    logfile.printLog(TAG + "===result：" + data);
                    mOnScannedListener.onSuccess(data);
                }else if(-2001 == result){
                    mOnScannedListener.onCancel();
                    mOnScannedListener = null;
                }else {
                    mOnScannedListener.onError(-2999, null);
                }
                mOnScannedListener = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        logfile.printLog(TAG + "===onDecodeComplete start ");
        if (null != captureDialog && captureDialog.isShowing()) {
            captureDialog.dismiss();
        }
        logfile.printLog(TAG + "===onScanResult end ");
    }

    /**
     * Serializes session changes on the main looper; every message that ends a session clears
     * mOnScannedListener.
     */
    private class PortalHandler extends android.os.Handler {

        public PortalHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int timeOut;
            Bundle bundle;
            switch (msg.what) {
                case MSG_SCAN_START:
                    timeOut = msg.arg1;
                    // A dialog that is still shown is dismissed before a new one replaces
                    // captureDialog.
                    if (null != captureDialog && captureDialog.isShowing()) {
                        captureDialog.dismiss();
                    }
                    bundle = (Bundle) msg.obj;
                    // arg1 carries seconds, but the dialog receives milliseconds: a timeOut of 5
                    // is stored as 5000 under "timeOut", the same key as Constant.Scankey.timeOut.
                    bundle.putLong("timeOut", timeOut * 1000);
                    bundle.putInt("cameraId", mCameraId);
                    showScanDialog(bundle);
                    // Drops any timeout left from an earlier session before scheduling a new one.
                    // A timeout of 0 or less schedules none, so the session waits for a result, a
                    // cancel or a stop.
                    if (mHandler != null)
                        mHandler.removeMessages(MSG_SCAN_TIMEOUT);
                    if (timeOut > 0 && null != mHandler) {
                        mHandler.sendEmptyMessageDelayed(MSG_SCAN_TIMEOUT,
                                timeOut * 1000);
                    }
                    break;
                case MSG_SCAN_TIMEOUT:
                    if (mHandler != null)
                        mHandler.removeMessages(MSG_SCAN_TIMEOUT);
                    mWorkLonely = false;
                    if (null != captureDialog && captureDialog.isShowing()) {
                        captureDialog.dismiss();
                    }
                    if (null != mOnScannedListener) {
                        mOnScannedListener.onTimeout();
                        mOnScannedListener = null;
                    }
                    break;
                case MSG_SCAN_STOP:
                    // A stop for an earlier session reports only to that session's listener.
                    if (msg.obj != mOnScannedListener) {
                        if (null != msg.obj)
                            ((ScannerListener) msg.obj).onCancel();
                        break;
                    }
                // When the stop carried the current listener, control falls through here and
                // shares the cancel path with the dialog's own cancel listener.
                case MSG_SCAN_CANCEL:
                    if (mHandler != null)
                        mHandler.removeMessages(MSG_SCAN_TIMEOUT);
                    if (null != captureDialog && captureDialog.isShowing()) {
                        captureDialog.dismiss();
                    }
                    if (null != mOnScannedListener) {
                        mOnScannedListener.onCancel();
                        mOnScannedListener = null;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds a new CaptureDialog with this object as its decode callback, so its result arrives in
     * onDecodeComplete. The window is made full size and borderless, with no dim or blur behind
     * it.
     */
    void showScanDialog(Bundle bundle) {
        logfile.printLog(TAG + "===decoder showScanDialog start " );
        captureDialog = new CaptureDialog(mContext, this, bundle);
        Window dialogWindow = captureDialog.getWindow();
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialogWindow
                .clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
                        | WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        dialogWindow.setGravity(Gravity.BOTTOM);

        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        // Touches outside cannot cancel the dialog. A cancel such as the back key goes through the
        // listener below and reaches onCancel via MSG_SCAN_CANCEL.
        captureDialog.setCanceledOnTouchOutside(false);
        captureDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                mWorkLonely = false;
                captureDialog.dismiss();
                if (mHandler != null)
                    mHandler.sendEmptyMessage(MSG_SCAN_CANCEL);
            }
        });

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        lp.x = 0;
        lp.y = display.getHeight();

        dialogWindow.setAttributes(lp);
        // The immersive system UI flag exists only from API 19, hence the version check.
        if (Build.VERSION.SDK_INT > 18)
            dialogWindow.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            //隐藏虚拟按键
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE

            );
        captureDialog.show();
        logfile.printLog(TAG + "===decoder showScanDialog end ");
    }

    /**
     * Returns without any callback when the listener or bundle is null or a session is already
     * active. Otherwise it only records state and posts MSG_SCAN_START, so the dialog appears
     * later on the main thread. timeOut is in seconds and is narrowed to int for arg1.
     */
    public void startScan(Context context, Bundle bundle, int lightingCameraID, long timeOut, ScannerListener listener)throws Exception {
        logfile.getBundleStringLogOut(TAG + "===startScan", bundle);
        logfile.printLog(TAG + "timeOut: " + timeOut);

        if (null == listener || bundle == null) {
        return;
        }
        mContext = context;
        mCameraId = lightingCameraID;
        if ((null != captureDialog && captureDialog.isShowing()) || mWorkLonely) {
        logfile.printLog(TAG + "===startScan working");
        return;
        }
        mWorkLonely = true;
        logfile.printLog(TAG + "===startScan " + mCameraId);
        mOnScannedListener = listener;
        if (null != mHandler) {
            Message msg = mHandler.obtainMessage(MSG_SCAN_START);
            msg.arg1 = (int) timeOut;
            msg.obj = bundle;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Posts the current listener with MSG_SCAN_STOP. If a new session has started by the time the
     * message is handled, only the posted listener gets onCancel and the new session continues.
     * With no active session, both listeners are null and match, so the cancel path runs with
     * nothing to notify.
     */
    public void stopScan() throws Exception {
        logfile.printLog(TAG + "===stopScan " + mCameraId + hwScanner);
        mWorkLonely = false;
        if (null != mHandler) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SCAN_STOP, mOnScannedListener));
        }
    }
}
