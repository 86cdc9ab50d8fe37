/*
 * Bare subclass of DynamicShareButton; each of its three constructors passes its arguments
 * unchanged to the matching parent constructor.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.DynamicShareButton;

public class DynamicShareButtonWidget extends DynamicShareButton {
    public DynamicShareButtonWidget(Context context) {
        super(context);
    }

    /**
     * Layout inflation from XML calls this form with the view's attributes.
     */
    public DynamicShareButtonWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicShareButtonWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
