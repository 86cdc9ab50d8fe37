/*
 * Bare subclass of DynamicalEditText whose three constructors each hand their arguments unchanged
 * to the parent.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.DynamicalEditText;

public class DynamicalEditTextWidget extends DynamicalEditText {
    public DynamicalEditTextWidget(Context context) {
        super(context);
    }

    /**
     * Android's layout inflation calls this form with the parsed XML attributes.
     */
    public DynamicalEditTextWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicalEditTextWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
