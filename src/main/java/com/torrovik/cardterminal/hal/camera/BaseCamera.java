/*
 * Defines the camera contract that Camera2 and UsbCamera implement: a caller sets a frame
 * processor and a preview view, then opens and closes the camera, while the processor receives
 * configuration, preview-size and frame callbacks.
 */
package com.torrovik.cardterminal.hal.camera;

import android.view.View;

import com.torrovik.cardterminal.hal.exception.camera.OpenCameraFailException;

public abstract class BaseCamera {
    public interface BaseFrameProcessor {
        void onProgressFrame(byte[] data);
        void onSetPreviewSize();
        void onConfigureCamera(int imageWidth, int imageHeight);
    }

    public abstract void setBaseFrameProcessor(BaseFrameProcessor frameProcessor);
    public abstract void open() throws OpenCameraFailException;
    public abstract void close();
    public abstract void setCameraView(View cameraView);
}
