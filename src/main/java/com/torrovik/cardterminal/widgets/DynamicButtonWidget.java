/*
 * Bare subclass of DynamicButton; its three constructors only forward their arguments to the
 * matching parent constructor.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.DynamicButton;

public class DynamicButtonWidget extends DynamicButton {
    public DynamicButtonWidget(Context context) {
        super(context);
    }

    /**
     * Layout inflation from XML uses this form.
     */
    public DynamicButtonWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicButtonWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
