/*
 * Subclass of ActionbarMenuButton that adds no behaviour and passes each of its three constructors
 * straight to the parent.
 */
package com.torrovik.cardterminal.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.torrovik.cardterminal.ui.controls.ActionbarMenuButton;

public class ActionbarMenuButtonWidget extends ActionbarMenuButton {
    public ActionbarMenuButtonWidget(Context context) {
        super(context);
    }

    /**
     * The context-and-attributes form is the one Android's layout inflation calls.
     */
    public ActionbarMenuButtonWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionbarMenuButtonWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
