/*
 * Opens one camera by id and lets a caller block until it is open. openCamera posts the open
 * request to the main looper, stateCallback stores the device and counts down the latch, and the
 * caller waits up to five seconds. The latch counts down only once, so after the first successful
 * open every later openCamera returns true at once. openCamera must not run on the main thread,
 * because the blocked thread would keep the posted request from running until the wait ended.
 */
package com.torrovik.secured.camera;

import android.annotation.SuppressLint;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CameraDeviceSession {

    private Handler backgroundHandler;
    private String cameraId;
    private CameraDevice cameraDevice = null;
    private CameraManager cameraManager = null;
    private final CountDownLatch openLatch = new CountDownLatch(1);

    public CameraDeviceSession(CameraManager  cameraManager, String cameraId, Handler backgroundHandler) {
        this.cameraManager = cameraManager;
        this.cameraId = cameraId;
        this.backgroundHandler = backgroundHandler;
    }

    private CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            openLatch.countDown();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            cameraDevice = null;
        }

        // Errors leave the latch untouched, so the waiting caller times out.
        @Override
        public void onError(CameraDevice camera, int error) {

        }
    };


    @SuppressLint("MissingPermission")
    public boolean openCamera() {
        // The result is false when the five-second wait times out or is interrupted.
        boolean result = true;
        try {

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                        try {
                            // An access failure is ignored here and shows up only as a timeout.
                            cameraManager.openCamera(cameraId, stateCallback, backgroundHandler);
                        } catch (CameraAccessException e) {
                        }
                    }
            );

            result = openLatch.await(5, TimeUnit.SECONDS);

        } catch (InterruptedException e) {
            result = false;
        }

        return result;
    }

    public void closeCamera() {
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }
}
