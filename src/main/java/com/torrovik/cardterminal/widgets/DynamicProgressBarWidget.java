/*
 * Subclass of DynamicProgressBar with no added state or behaviour; each of its three constructors
 * forwards its arguments straight to the parent.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.DynamicProgressBar;

public class DynamicProgressBarWidget extends DynamicProgressBar {
    public DynamicProgressBarWidget(Context context) {
        super(context);
    }

    /**
     * Android's layout inflater uses this form with the parsed XML attributes.
     */
    public DynamicProgressBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicProgressBarWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
