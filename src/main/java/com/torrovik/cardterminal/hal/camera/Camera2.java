/*
 * Opens a device camera through the Android camera2 API and sizes its preview view for a frame
 * processor. The constructor picks the id matching the configured BACK or FRONT type and wraps it
 * in an inner CameraService. open() starts a HandlerThread, then the service calls
 * CameraManager.openCamera with that thread's handler and blocks on a latch until onOpened fires
 * there. startCapture() opens the camera, reports a fixed 640x480 size to the processor and, after
 * the next global layout, asks it to size the preview. close() stops the thread and then releases
 * the device.
 */
package com.torrovik.cardterminal.hal.camera;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.torrovik.cardterminal.hal.exception.camera.CameraNotFoundException;
import com.torrovik.cardterminal.hal.exception.camera.OpenCameraFailException;
import com.torrovik.utils.logger.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Camera2 extends BaseCamera {

    private static final String TAG = "com.torrovik.cardterminal.hal.camera.Camera2";
    public static final String CAMERA_FRONT = "1";
    public static final String CAMERA_BACK = "0";
    /**
     * Stays -1 when no id matched the configured type.
     */
    private int cameraId = -1;
    private CameraManager cameraManager;
    /**
     * Created together by startBackgroundThread and cleared together by stopBackgroundThread;
     * CameraService passes this handler to openCamera so device callbacks run on the background
     * thread.
     */
    private Handler backgroundHandler = null;
    private HandlerThread backgroundThread;
    private CameraSettings cameraSettings;
    /**
     * Null when no id matched; open() reports that as camera not found.
     */
    private CameraService cameraService;
    private BaseFrameProcessor frameProcessor;
    private View cameraView;

    public Camera2(CameraManager cameraManager, CameraSettings cameraSettings) {
        this.cameraManager = cameraManager;
        this.cameraSettings = cameraSettings;

        try {
            // Only ids "0" and "1" are matched. A type other than BACK or FRONT throws on the
            // first id, and the exception is only logged, so cameraId stays -1 and open() fails.
            for (String id : cameraManager.getCameraIdList()) {
                switch (this.cameraSettings.getType()) {
                    case BACK:
                        if (id.equals(Camera2.CAMERA_BACK)) {
                            cameraId = Integer.parseInt(id);
                            cameraService = new CameraService(cameraManager, id);
                        }
                        break;
                    case FRONT:
                        if (id.equals(CAMERA_FRONT)) {
                            cameraId = Integer.parseInt(id);
                            cameraService = new CameraService(cameraManager, id);
                        }
                        break;
                    default:
                        throw new CameraNotFoundException("Camera not found");

                }
            }
        } catch (CameraAccessException | CameraNotFoundException e) {
            // Access failures are only logged, leaving cameraService null, so the problem surfaces
            // later as OpenCameraFailException from open().
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Configure the Camera, for get the ideals parameters (just like image size, preview image size, etc)
     */
    private void configureCamera(){
        try {
            // The size is fixed rather than read from the device, so the processor receives 640 by
            // 480 whatever camera was chosen.
            int imageWidth = 640;
            int imageHeight = 480;
            // An unset frameProcessor throws NullPointerException here, which is a
            // RuntimeException and so is caught and printed.
            frameProcessor.onConfigureCamera(imageWidth, imageHeight);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * Open the HandlerThread if it hasn't been done yet
     */
    private void startBackgroundThread() {
        // Checking both fields keeps repeated open() calls from starting a second thread.
        if (backgroundHandler == null && backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    /**
     * Close the HandlerThread if possible
     */
    private void stopBackgroundThread() {
        if (backgroundThread != null && backgroundHandler != null) {
            // quitSafely lets already queued callbacks run before the looper stops, and join waits
            // until the thread has ended before the fields are cleared.
            backgroundThread.quitSafely();
            try {
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * AUXILIARY
     */

    @Override
    public void setCameraView(View cameraView) {
        this.cameraView = cameraView;
    }

    /**
     * START AND RELEASE
     */

    /**
     * Set the frameProcessor to receive the Camera Image
     */
    @Override
    public void setBaseFrameProcessor(BaseFrameProcessor frameProcessor) {
        this.frameProcessor = frameProcessor;
    }

    /**
     * Open the Camera
     */
    @Override
    public void open() throws OpenCameraFailException {
        // The background handler must exist before openCamera, because the device callbacks are
        // delivered on it. No service means the requested camera wasn't found.
        if (cameraService == null) {
            throw new OpenCameraFailException("Camera not found");
        }
        // An already open device makes open() do nothing, so a second call does not reopen the
        // camera.
        if (!cameraService.isOpen()) {
            startBackgroundThread();
            if (!cameraService.openCamera()) {
                throw new OpenCameraFailException("Couldn't open the camera");
            }
        }
    }

    /**
     * Close the Camera
     */
    @Override
    public void close() {
        // Both steps check their own state first, so close() without a prior open() does nothing.
        stopBackgroundThread();
        if (cameraService != null) {
            cameraService.closeCamera();
        }
    }

    /**
     * Non-static inner class so openCamera can pass the outer backgroundHandler, which must
     * already be started when openCamera runs.
     */
    public class CameraService {
        private String cameraID;
        private CameraDevice cameraDevice = null;
        private CameraManager cameraManager;
        /**
         * A latch counted down by onOpened. A new one is made for each openCamera call.
         */
        private volatile CountDownLatch cameraLatch = new CountDownLatch(1);
        /**
         * These callbacks run on the background thread; cameraDevice is written there and read by
         * isOpen and closeCamera on the calling thread.
         */
        private CameraDevice.StateCallback cameraCallback = new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                cameraDevice = camera;
                cameraLatch.countDown();
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                camera.close();
                cameraDevice = null;
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                camera.close();
                cameraDevice = null;
            }
        };



        public CameraService(CameraManager cameraManager, String cameraID) {
            this.cameraManager = cameraManager;
            this.cameraID = cameraID;
        }

        /**
         * Execute the CameraManager.openCamera(cameraID, callBack, handler) and wait up to five
         * seconds for the system callback reporting the opened device
         * @return true if onOpened was reported within five seconds
         */
        @SuppressLint("MissingPermission")
        public boolean openCamera() {
            try {
                // A fresh latch per call, because one already counted down by an earlier open
                // would make await return true at once.
                cameraLatch = new CountDownLatch(1);
                // openCamera returns immediately; the outcome arrives later through cameraCallback
                // on the background handler.
                cameraManager.openCamera(cameraID, cameraCallback, backgroundHandler);
                return cameraLatch.await(5, TimeUnit.SECONDS);
            } catch (CameraAccessException | InterruptedException e) {
            }
            return false;
        }

        /**
         * Check if the camera is opened
         * @return true if yes, false if no
         */
        public boolean isOpen() {
            return (cameraDevice != null);
        }

        /**
         * release the cameraDevice
         */
        public void closeCamera() {
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        }

    }


    /**
     * Order matters: the camera is opened, the processor gets its size, then preview sizing waits
     * for layout. cameraView and frameProcessor must both be set beforehand, since they are used
     * without checks; an open failure throws before any listener is added.
     */
    public void startCapture() throws OpenCameraFailException {
        open();
        configureCamera();

        cameraView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed on its first call so onSetPreviewSize runs once per startCapture
                        // rather than on every later layout pass.
                        cameraView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        frameProcessor.onSetPreviewSize();
                    }
                });

    }

    /**
     * Resizes cameraView so a target-sized preview covers its measured area with the aspect ratio
     * kept; in portrait the target is swapped. setRectToRect maps the view onto the preview with
     * START scaling, the inverse maps the preview back onto view scale, and the mapped rect gives
     * the new size. Example: a 1280x720 view and target 640x480 give scale min(0.5, 0.667) = 0.5,
     * inverted to 2, so the layout becomes 1280x960.
     */
    public void setPreviewSize(float targetWidth, float targetHeight) {
        boolean isLandscape = cameraView.getMeasuredWidth() > cameraView.getMeasuredHeight();
        RectF viewRect = new RectF();
        RectF previewRect = new RectF();
        viewRect.set(0, 0, cameraView.getMeasuredWidth(), cameraView.getMeasuredHeight());
        if (isLandscape) {
            previewRect.set(0,0, targetWidth, targetHeight);
        } else {
            previewRect.set(0, 0, targetHeight, targetWidth);
        }
        Matrix previewToViewTransform = new Matrix();
        previewToViewTransform.setRectToRect(viewRect, previewRect, Matrix.ScaleToFit.START);
        previewToViewTransform.invert(previewToViewTransform);
        previewToViewTransform.mapRect(previewRect);
        ViewGroup.LayoutParams layoutParams = cameraView.getLayoutParams();

        // Skipping an unchanged size avoids setLayoutParams, which would request another layout.
        if (layoutParams.width == (int) previewRect.right && layoutParams.height == (int) previewRect.bottom) {
            // Dimensions are already fine.
            return;
        }
        // The int casts truncate, so a mapped 959.9 becomes 959.
        layoutParams.height = (int) previewRect.bottom;
        layoutParams.width = (int) previewRect.right;
        cameraView.setLayoutParams(layoutParams);
    }
}
