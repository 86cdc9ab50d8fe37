/*
 * Stand-in for the USB camera helper library (com.jiangdg.usbcamera), which no registry serves:
 * the members the USB camera code calls. No USB camera is attached here, so no camera opens, no
 * permission is asked and no preview frame comes.
 */
package com.jiangdg.usbcamera;

import android.app.Activity;
import android.hardware.usb.UsbDevice;

import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.widget.CameraViewInterface;

import java.util.ArrayList;
import java.util.List;

public class UVCCameraHelper {
    public static final int FRAME_FORMAT_MJPEG = 1;

    private static final UVCCameraHelper INSTANCE = new UVCCameraHelper();

    private final USBMonitor usbMonitor = new USBMonitor();
    private int frameFormat = FRAME_FORMAT_MJPEG;
    private OnPreviewFrameListener previewFrameListener;
    private OnMyDevConnectListener devConnectListener;

    public interface OnMyDevConnectListener {
        void onAttachDev(UsbDevice device);

        void onDettachDev(UsbDevice device);

        void onConnectDev(UsbDevice device, boolean isConnected);

        void onDisConnectDev(UsbDevice device);
    }

    public interface OnPreviewFrameListener {
        void onPreviewResult(byte[] nv21Yuv);
    }

    public static UVCCameraHelper getInstance() {
        return INSTANCE;
    }

    /** Makes the USB monitor report to the listener; no camera is attached. */
    public void initUSBMonitor(Activity activity, CameraViewInterface cameraView, OnMyDevConnectListener listener) {
        devConnectListener = listener;
    }

    public void setDefaultFrameFormat(int format) {
        frameFormat = format;
    }

    public void setOnPreviewFrameListener(OnPreviewFrameListener listener) {
        previewFrameListener = listener;
    }

    /** Asks for the permission of the camera at index; no camera is attached. */
    public void requestPermission(int index) {
    }

    public boolean isCameraOpened() {
        return false;
    }

    public void startPreview(CameraViewInterface view) {
    }

    public void stopPreview() {
    }

    public void closeCamera() {
    }

    public List<Size> getSupportedPreviewSizes() {
        return new ArrayList<>();
    }

    public USBMonitor getUSBMonitor() {
        return usbMonitor;
    }
}
