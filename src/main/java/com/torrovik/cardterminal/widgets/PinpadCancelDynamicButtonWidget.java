/*
 * Bare subclass of PinpadCancelDynamicButton; each of its three constructors passes its arguments
 * unchanged to the matching parent constructor.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.PinpadCancelDynamicButton;

public class PinpadCancelDynamicButtonWidget extends PinpadCancelDynamicButton {
    public PinpadCancelDynamicButtonWidget(Context context) {
        super(context);
    }

    /**
     * Layout inflation from XML uses this form, passing the attributes parsed from the layout.
     */
    public PinpadCancelDynamicButtonWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadCancelDynamicButtonWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
