/*
 * Stand-in for the barcode decoder library's camera part (com.quatevia.barcode.camera), which is
 * not in the project: a camera preview that hands frames to the engine. Decoding runs only with a
 * licensed engine (DecodeEngine), which this build never has, so no barcode is reported.
 */
package com.quatevia.barcode.camera;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.quatevia.barcode.DecodeEngine;
import com.quatevia.barcode.SymbologyData;

public class DecoderLibrary {
    private static DecoderLibrary instance;

    public enum CameraType {
        FrontFacing,
        BackFacing
    }

    /** Where a decoded barcode goes. */
    public interface DecoderLibraryCallBack {
        void receivedDecodedData(SymbologyData data);
    }

    private final Context context;
    private CameraType cameraType = CameraType.BackFacing;
    private DecoderLibraryCallBack callback;
    private View preview;
    private boolean torch;

    private DecoderLibrary(Context context) {
        this.context = context;
    }

    public static synchronized DecoderLibrary sharedObject(Context context) {
        if (instance == null) {
            instance = new DecoderLibrary(context);
        }
        return instance;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public void setCallback(DecoderLibraryCallBack callback) {
        this.callback = callback;
    }

    public View getCameraPreview() {
        if (preview == null) {
            preview = new SurfaceView(context);
        }
        return preview;
    }

    public void startCameraPreview() {
        Log.d("DecoderLibrary", "preview of the " + cameraType + " camera");
    }

    public void startDecoding() {
        if (!DecodeEngine.isLicensed()) {
            Log.w("DecoderLibrary", "no licence: frames are not decoded");
        }
    }

    public void stopDecoding() {
    }

    public void stopCameraPreview() {
    }

    public void switchTorch(boolean on) {
        torch = on;
        Log.d("DecoderLibrary", "torch " + (torch ? "on" : "off"));
    }

    public void closeCamera() {
        preview = null;
        callback = null;
    }
}
