/*
 * A camera barcode scanner placed in form layouts that reports the first decoded text to its
 * ControlAction. parse starts continuous decoding and resumes the camera. On a result, the
 * callback pauses scanning, sends a FormResult tagged with this control's id, and turns the torch
 * off. The torch is also turned off when the view is detached, and the flash callbacks map
 * directly onto the torch.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.controls.ActionControl;
import com.sdk.common.ui.controls.FormControl;
import com.sdk.common.ui.controls.ControlAction;
import com.sdk.common.ui.controls.FlashControl;

import java.util.List;

public class CustomQrScanner extends DecoratedBarcodeView implements FormControl, ActionControl, FlashControl {
    protected ControlAction action;

    private String elementId;

    /**
     * Results with no text are ignored so scanning continues.
     */
    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {

            if(result == null || result.getText() == null) {
                return;
            }

            // Pausing stops further callbacks, so one scan yields a single result until resume is
            // called again.
            pause();

            String receptionResult =  result.getText();

            if (action != null) {
                // The result is dropped silently when no action has been set, but scanning stays
                // paused and the torch still goes off.
                action.onResult(new FormResult(elementId, receptionResult, "0"));
            }

            CustomQrScanner.this.onFlashOff();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
            // Do nothing for this implementation
        }
    };

    public CustomQrScanner(Context context) {
        super(context);
    }

    public CustomQrScanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomQrScanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.onFlashOff();
    }

    @Override
    public void parse(XmlResourceParser parser, Option option) {
        // Decoding must be registered before resume so frames from the restarted camera are
        // delivered to the callback.
        decodeContinuous(barcodeCallback);
        resume();
    }

    @Override
    public void setId(String id) {
        elementId = id;
    }

    @Override
    public void setAction(ControlAction action) {
        this.action = action;
    }

    @Override
    public void onFlashOn() {
        this.setTorchOn();
    }

    @Override
    public void onFlashOff() {
        this.setTorchOff();
    }
}
