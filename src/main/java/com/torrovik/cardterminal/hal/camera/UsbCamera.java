/*
 * Drives a UVC camera over USB through UVCCameraHelper and feeds its preview frames to a frame
 * processor. setCameraView hooks a layout listener, registers this object as the view's surface
 * callback and starts the USB monitor with a device listener. A device attach or open() requests
 * permission once, guarded by isRequest; the preview starts when the surface exists and the camera
 * is open, with isPreview tracking whether it runs. The first frame triggers startCapture, which
 * picks the largest supported size within 640x480, reports it to the processor and asks it to size
 * the preview after the next layout.
 */
package com.torrovik.cardterminal.hal.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.torrovik.utils.logger.Logger;
import com.jiangdg.usbcamera.UVCCameraHelper;
import com.serenegiant.usb.CameraDialog;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.widget.CameraViewInterface;
import com.serenegiant.usb.widget.UVCCameraTextureView;

import java.util.ArrayList;
import java.util.List;

public class UsbCamera extends BaseCamera implements CameraDialog.CameraDialogParent, CameraViewInterface.Callback {
    public static final int PREVIEW_WIDTH = 640;
    public static final int PREVIEW_HEIGHT = 480;

    private static final String TAG = UsbCamera.class.getCanonicalName();
    /**
     * Set after the first frame so startCapture runs once per instance; close() does not reset it.
     */
    private boolean cameraSizeWasInit = false;
    private BaseFrameProcessor frameProcessor;
    private UVCCameraTextureView cameraView;
    private CameraSettings cameraSettings;
    private Context context;
    private UVCCameraHelper cameraHelper;
    private CameraViewInterface mUVCCameraView;
    /**
     * Keeps USB permission from being requested twice; set by open() or a device attach, cleared
     * by close() or a detach.
     */
    private boolean isRequest;
    /**
     * Set from the connect result and from the surface callbacks so preview is not started or
     * stopped twice.
     */
    private boolean isPreview;

    private UVCCameraHelper.OnMyDevConnectListener listener = new UVCCameraHelper.OnMyDevConnectListener() {
        @Override
        public void onAttachDev(UsbDevice device) {
            Logger.instance().d(TAG, "Camera Attached");
            if (!isRequest) {
                isRequest = true;
                if (cameraHelper != null) {
                    cameraHelper.requestPermission(0);
                }
            }
        }

        @Override
        public void onDettachDev(UsbDevice device) {
            Logger.instance().d(TAG, "Camera Detached");
            // Only a device whose permission was requested is closed on detach.
            if (isRequest) {
                isRequest = false;
                cameraHelper.closeCamera();
            }
        }

        @Override
        public void onConnectDev(UsbDevice device, boolean isConnected) {
            // Taking the connect result directly makes onSurfaceCreated skip startPreview while
            // the helper reports the device connected.
            isPreview = isConnected;
        }

        @Override
        public void onDisConnectDev(UsbDevice device) {

        }
    };

    public UsbCamera(Context context, CameraSettings cameraSettings) {
        this.cameraSettings = cameraSettings;
        this.context = context;
        cameraHelper = UVCCameraHelper.getInstance();
        cameraHelper.setDefaultFrameFormat(UVCCameraHelper.FRAME_FORMAT_MJPEG);

        // On the first frame startCapture runs before the frame is forwarded, so the processor is
        // configured before it sees data; frameProcessor and cameraView must be set by then. If
        // startCapture throws, the flag stays false and the next frame tries again.
        cameraHelper.setOnPreviewFrameListener(nv21Yuv -> {
            if (!cameraSizeWasInit) {
                startCapture();
                cameraSizeWasInit = true;
            }
            frameProcessor.onProgressFrame(nv21Yuv);
        });
    }

    private void startCapture() {
        configureCamera();

        cameraView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed on its first call so onSetPreviewSize fires once per
                        // startCapture.
                        cameraView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        frameProcessor.onSetPreviewSize();
                    }
                });
    }

    private void configureCamera() {
        try {
            Size bestPreviewSize = this.getBestPreviewSize();
            // If no supported size fits 640x480, get(0) throws IndexOutOfBoundsException, caught
            // here as a RuntimeException, and the processor is never configured.
            frameProcessor.onConfigureCamera(bestPreviewSize.width, bestPreviewSize.height);
        } catch (RuntimeException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Keeps sizes no larger than 640x480 on both sides, then replaces the best only with a size at
     * least as large on both sides. Example: 320x240, 640x480, 640x360 gives 640x480, since
     * 640x360 is not as tall. A size larger on one side only never replaces, so order matters:
     * 640x360 then 480x480 keeps 640x360.
     */
    private Size getBestPreviewSize() {
        List<Size> sizeList = this.cameraHelper.getSupportedPreviewSizes();
        List<Size> filteredList = new ArrayList<>();

        for (Size size : sizeList) {
            if (size.width <= PREVIEW_WIDTH && size.height <= PREVIEW_HEIGHT) {
                filteredList.add(size);
            }
        }

        Size bestSize = filteredList.get(0);
        for (int i = 1; i < filteredList.size(); i++) {
            Size size = filteredList.get(i);
            if (size.width >= bestSize.width && size.height >= bestSize.height) {
                bestSize = size;
            }
        }

        return bestSize;
    }

    @Override
    public void setCameraView(View cameraView) {
        // The cast throws ClassCastException unless the view is a UVCCameraTextureView.
        this.cameraView = (UVCCameraTextureView) cameraView;
        this.cameraView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Scales the width so the view keeps its measured aspect ratio at full display
                // height: on a 1920-pixel-high display, a view measured 640x480 becomes 2560 wide.
                // A zero measured height divides to infinity, which the int cast turns into
                // Integer.MAX_VALUE.
                int width = (int) ((float) context.getResources().getDisplayMetrics().heightPixels / v.getMeasuredHeight() * v.getMeasuredWidth());
                FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
                fp.gravity = Gravity.CENTER;
                // New params replace the old ones outright, so a size written by setPreviewSize is
                // overwritten on the next layout change.
                cameraView.setLayoutParams(fp);
            }
        });

        mUVCCameraView = (CameraViewInterface) cameraView;
        mUVCCameraView.setCallback(this);
        // The context must be an Activity, or this cast throws.
        cameraHelper.initUSBMonitor((Activity) context, mUVCCameraView, listener);
    }

    @Override
    public void setBaseFrameProcessor(BaseFrameProcessor frameProcessor) {
        this.frameProcessor = frameProcessor;
    }

    @Override
    public void open() {
        if (!isRequest) {
            isRequest = true;
            if (cameraHelper != null) {
                cameraHelper.requestPermission(0);
            }
        }
    }

    @Override
    public void close() {
        // Clearing isRequest lets a later open() or attach request permission again.
        isRequest = false;
        cameraHelper.closeCamera();
    }

    public USBMonitor getUSBMonitor() {
        return cameraHelper.getUSBMonitor();
    }

    @Override
    public void onDialogResult(boolean canceled) {

    }

    @Override
    public void onSurfaceCreated(CameraViewInterface view, Surface surface) {
        // Preview starts only once a surface exists and the camera is open.
        if (!isPreview && cameraHelper.isCameraOpened()) {
            cameraHelper.startPreview(mUVCCameraView);
            isPreview = true;
        }
    }

    @Override
    public void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height) {

    }

    @Override
    public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
        if (isPreview && cameraHelper.isCameraOpened()) {
            cameraHelper.stopPreview();
            isPreview = false;
        }

    }

    /**
     * Resizes the view so a target-sized preview covers its measured area with the aspect ratio
     * kept, swapping the target in portrait. Example: a 480x800 portrait view and target 640x480
     * use a 480x640 preview; START scaling takes min(1, 0.8) = 0.8, inverted to 1.25, giving a
     * 600x800 layout.
     */
    public void setPreviewSize(float targetWidth, float targetHeight) {
        boolean isLandscape = cameraView.getMeasuredWidth() > cameraView.getMeasuredHeight();
        RectF viewRect = new RectF();
        RectF previewRect = new RectF();
        viewRect.set(0, 0, cameraView.getMeasuredWidth(), cameraView.getMeasuredHeight());
        if (isLandscape) {
            previewRect.set(0, 0, targetWidth, targetHeight);
        } else {
            previewRect.set(0, 0, targetHeight, targetWidth);
        }
        Matrix previewToViewTransform = new Matrix();
        previewToViewTransform.setRectToRect(viewRect, previewRect, Matrix.ScaleToFit.START);
        previewToViewTransform.invert(previewToViewTransform);
        previewToViewTransform.mapRect(previewRect);
        ViewGroup.LayoutParams layoutParams = cameraView.getLayoutParams();

        // Skipping an unchanged size avoids setLayoutParams and the extra layout it requests.
        if (layoutParams.width == (int) previewRect.right && layoutParams.height == (int) previewRect.bottom) {
            // Dimensions are already fine.
            return;
        }
        layoutParams.height = (int) previewRect.bottom;
        layoutParams.width = (int) previewRect.right;
        cameraView.setLayoutParams(layoutParams);
    }
}
