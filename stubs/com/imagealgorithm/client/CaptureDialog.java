/*
 * Stand-in for the image-algorithm client library's scan dialog (com.imagealgorithm.client), which
 * is not in the project: a dialog showing the camera's preview whose frames are decoded with
 * ZXing (zxing-android-embedded's BarcodeView); the first barcode read goes to the callback, with
 * result 0.
 */
package com.imagealgorithm.client;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.camera.CameraSettings;

public class CaptureDialog extends Dialog {

    /** Where the scan's result goes. */
    public interface DecodeCallback {
        void onDecodeComplete(int result, String data);
    }

    private final BarcodeView barcodeView;

    /** The bundle's "cameraId" picks the camera (0 front, else back). */
    public CaptureDialog(Context context, DecodeCallback callback, Bundle params) {
        super(context);
        barcodeView = new BarcodeView(context);
        CameraSettings settings = new CameraSettings();
        settings.setRequestedCameraId(params.getInt("cameraId", 1) == 0 ? 1 : 0);
        barcodeView.setCameraSettings(settings);
        barcodeView.decodeSingle(result -> callback.onDecodeComplete(0, result.getText()));
        setContentView(barcodeView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        barcodeView.resume();
    }

    @Override
    protected void onStop() {
        barcodeView.pause();
        super.onStop();
    }
}
