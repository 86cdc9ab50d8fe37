/*
 * A pinpad image button that, once parse has run, reports each click to the registered listener as
 * a back press. Clicks do nothing while no listener is set.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.sdk.common.entities.Option;

public class PinpadBackDynamicButton extends PinpadBaseImageButton {
    public PinpadBackDynamicButton(Context context) {
        super(context);
    }

    public PinpadBackDynamicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadBackDynamicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void parse(XmlResourceParser parser, Option option) {
        super.parse(parser, option);
        // The listener is read at click time, so setCallback may be called before or after parse.
        setOnClickListener(view -> {
            if (super.callback != null) {
                super.callback.onBackPressed();
            }
        });
    }
}
