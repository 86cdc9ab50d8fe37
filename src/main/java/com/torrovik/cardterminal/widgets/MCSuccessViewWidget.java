/*
 * Subclass of MCSuccessView that adds no behaviour; unlike most of the sibling widgets it forwards
 * four constructors, the fourth also passing a default style resource.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.MCSuccessView;

public class MCSuccessViewWidget extends MCSuccessView {

    public MCSuccessViewWidget(Context context) {
        super(context);
    }

    /**
     * Android's layout inflation calls this form with the XML attributes.
     */
    public MCSuccessViewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MCSuccessViewWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument View constructor this reaches needs API level 21 or later.
     */
    public MCSuccessViewWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
