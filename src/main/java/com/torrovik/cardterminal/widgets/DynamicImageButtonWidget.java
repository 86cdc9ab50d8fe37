/*
 * Subclass of DynamicImageButton with nothing added; each of its three constructors forwards its
 * arguments to the matching parent constructor.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.DynamicImageButton;

public class DynamicImageButtonWidget extends DynamicImageButton {
    public DynamicImageButtonWidget(Context context) {
        super(context);
    }

    /**
     * Used by Android's layout inflation when the view is declared in XML.
     */
    public DynamicImageButtonWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicImageButtonWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
