/*
 * Subclass of DynamicEditableTextViewWithKeyboardForAmount that adds no behaviour; each of its
 * three constructors forwards its arguments unchanged to the parent's matching constructor.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.DynamicEditableTextViewWithKeyboardForAmount;

public class DynamicEditableTextViewWithKeyboardForAmountWidget extends DynamicEditableTextViewWithKeyboardForAmount {
    public DynamicEditableTextViewWithKeyboardForAmountWidget(Context context) {
        super(context);
    }

    /**
     * Android's layout inflater calls this form, passing the attributes parsed from XML.
     */
    public DynamicEditableTextViewWithKeyboardForAmountWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicEditableTextViewWithKeyboardForAmountWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
