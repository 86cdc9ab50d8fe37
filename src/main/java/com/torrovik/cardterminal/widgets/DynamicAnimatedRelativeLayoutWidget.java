/*
 * Subclass of DynamicAnimatedRelativeLayout with no added state or behaviour; each of its three
 * constructors forwards its arguments to the parent.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.DynamicAnimatedRelativeLayout;

public class DynamicAnimatedRelativeLayoutWidget extends DynamicAnimatedRelativeLayout {
    public DynamicAnimatedRelativeLayoutWidget(Context context) {
        super(context);
    }

    /**
     * Called by Android's layout inflation with the attributes parsed from XML.
     */
    public DynamicAnimatedRelativeLayoutWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicAnimatedRelativeLayoutWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
