/*
 * Subclass of PinpadNumericDynamicButton that adds nothing of its own; each of its three
 * constructors forwards its arguments directly to the parent.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.PinpadNumericDynamicButton;

public class PinpadNumericDynamicButtonWidget extends PinpadNumericDynamicButton {
    public PinpadNumericDynamicButtonWidget(Context context) {
        super(context);
    }

    /**
     * Android's layout inflater calls this form with the attributes read from the layout XML.
     */
    public PinpadNumericDynamicButtonWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadNumericDynamicButtonWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
