/*
 * Bare subclass of DynamicImageView whose three constructors pass their arguments straight through
 * to the parent.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.DynamicImageView;

public class DynamicImageViewWidget extends DynamicImageView {
    public DynamicImageViewWidget(Context context) {
        super(context);
    }

    /**
     * Android's layout inflation calls this form with the XML attributes.
     */
    public DynamicImageViewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicImageViewWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
