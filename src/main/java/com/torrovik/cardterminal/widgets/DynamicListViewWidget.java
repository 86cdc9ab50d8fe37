/*
 * Subclass of DynamicListView that adds no behaviour; each of its three constructors forwards its
 * arguments to the parent.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.DynamicListView;

public class DynamicListViewWidget extends DynamicListView {
    public DynamicListViewWidget(Context context) {
        super(context);
    }

    /**
     * This is the form layout inflation from XML calls.
     */
    public DynamicListViewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicListViewWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
