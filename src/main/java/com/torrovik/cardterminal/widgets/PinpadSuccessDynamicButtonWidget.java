/*
 * Subclass of PinpadSuccessDynamicButton with no added behaviour; each of its three constructors
 * hands its arguments unchanged to the matching parent constructor.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.PinpadSuccessDynamicButton;

public class PinpadSuccessDynamicButtonWidget extends PinpadSuccessDynamicButton {
    public PinpadSuccessDynamicButtonWidget(Context context) {
        super(context);
    }

    /**
     * This is the form layout inflation calls when the button is declared in XML.
     */
    public PinpadSuccessDynamicButtonWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadSuccessDynamicButtonWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
