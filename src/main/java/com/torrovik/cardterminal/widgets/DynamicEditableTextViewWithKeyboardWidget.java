/*
 * Subclass of DynamicEditableTextViewWithKeyboard that adds no state or behaviour; each of its
 * three constructors passes its arguments unchanged to the parent.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.DynamicEditableTextViewWithKeyboard;

public class DynamicEditableTextViewWithKeyboardWidget extends DynamicEditableTextViewWithKeyboard {
    public DynamicEditableTextViewWithKeyboardWidget(Context context) {
        super(context);
    }

    /**
     * Android's layout inflater calls this form with the XML attributes.
     */
    public DynamicEditableTextViewWithKeyboardWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicEditableTextViewWithKeyboardWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
