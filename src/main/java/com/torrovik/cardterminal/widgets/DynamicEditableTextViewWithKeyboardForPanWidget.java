/*
 * Bare subclass of DynamicEditableTextViewWithKeyboardForPan; all behaviour is inherited, and each
 * of its three constructors forwards its arguments straight to the parent.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.DynamicEditableTextViewWithKeyboardForPan;

public class DynamicEditableTextViewWithKeyboardForPanWidget extends DynamicEditableTextViewWithKeyboardForPan {
    public DynamicEditableTextViewWithKeyboardForPanWidget(Context context) {
        super(context);
    }

    /**
     * Layout inflation from XML calls this form with the view's attributes.
     */
    public DynamicEditableTextViewWithKeyboardForPanWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicEditableTextViewWithKeyboardForPanWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
