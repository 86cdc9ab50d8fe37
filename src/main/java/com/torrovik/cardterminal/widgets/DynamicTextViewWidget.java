/*
 * Subclass of DynamicTextView that adds nothing; its three constructors forward their arguments
 * straight to the parent.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.DynamicTextView;

public class DynamicTextViewWidget extends DynamicTextView {
    public DynamicTextViewWidget(Context context) {
        super(context);
    }

    /**
     * This is the form Android's layout inflater calls with XML attributes.
     */
    public DynamicTextViewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicTextViewWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
