/*
 * Subclass of DynamicAnimatedView that adds no behaviour and forwards each of its three
 * constructors straight to the parent.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.DynamicAnimatedView;

public class DynamicAnimatedViewWidget extends DynamicAnimatedView {
    public DynamicAnimatedViewWidget(Context context) {
        super(context);
    }

    /**
     * The form Android's layout inflater calls with XML attributes.
     */
    public DynamicAnimatedViewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicAnimatedViewWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
