/*
 * Bare subclass of CustomQrScanner whose three constructors forward their arguments to the parent
 * without change.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.CustomQrScanner;

public class CustomQrScannerWidget extends CustomQrScanner {
    public CustomQrScannerWidget(Context context) {
        super(context);
    }

    /**
     * This is the form layout inflation from XML uses.
     */
    public CustomQrScannerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomQrScannerWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
