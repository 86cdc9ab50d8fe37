/*
 * Adds nothing to BottomBarSerialNumberTextView; each of its three constructors hands its
 * arguments unchanged to the matching parent constructor.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.BottomBarSerialNumberTextView;

public class BottomBarSerialNumberTextViewWidget extends BottomBarSerialNumberTextView {
    public BottomBarSerialNumberTextViewWidget(Context context) {
        super(context);
    }

    /**
     * Android's layout inflater uses this form, passing the XML attributes through.
     */
    public BottomBarSerialNumberTextViewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomBarSerialNumberTextViewWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
