/*
 * Subclass of PinpadBackDynamicButton with no added state or behaviour; each of its three
 * constructors forwards its arguments straight to the parent.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.PinpadBackDynamicButton;

public class PinpadBackDynamicButtonWidget extends PinpadBackDynamicButton {
    public PinpadBackDynamicButtonWidget(Context context) {
        super(context);
    }

    /**
     * This is the form Android's layout inflater calls when the view is declared in XML.
     */
    public PinpadBackDynamicButtonWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadBackDynamicButtonWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
