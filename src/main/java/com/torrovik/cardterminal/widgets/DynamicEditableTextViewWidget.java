/*
 * Subclass of DynamicEditableTextView with no added state or behaviour; each of its three
 * constructors passes its arguments straight to the parent.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.DynamicEditableTextView;

public class DynamicEditableTextViewWidget extends DynamicEditableTextView {
    public DynamicEditableTextViewWidget(Context context) {
        super(context);
    }

    /**
     * This is the form Android's layout inflation calls.
     */
    public DynamicEditableTextViewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicEditableTextViewWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
