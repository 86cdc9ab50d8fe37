/*
 * Subclass of VisaSuccessLayout that inherits its clip loading, aspect scaling and centring
 * unchanged, and forwards all four of its constructors straight to the parent.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.VisaSuccessLayout;

public class VisaSuccessLayoutWidget extends VisaSuccessLayout {
    public VisaSuccessLayoutWidget(Context context) {
        super(context);
    }

    /**
     * Android's layout inflation calls this form with the XML attributes.
     */
    public VisaSuccessLayoutWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VisaSuccessLayoutWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument View constructor this reaches needs API level 21 or later.
     */
    public VisaSuccessLayoutWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
