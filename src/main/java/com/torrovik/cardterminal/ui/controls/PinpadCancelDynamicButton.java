/*
 * A pinpad image button that, after parse, reports clicks to the listener as a cancel press. It
 * also reports that validation may be ignored for it.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.sdk.common.entities.Option;

public class PinpadCancelDynamicButton extends PinpadBaseImageButton {
    public PinpadCancelDynamicButton(Context context) {
        super(context);
    }

    public PinpadCancelDynamicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadCancelDynamicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void parse(XmlResourceParser parser, Option option) {
        super.parse(parser, option);
        // Reading the listener at click time means a null listener makes the click a no-op.
        setOnClickListener(view -> {
            if (super.callback != null) {
                super.callback.onCancelPressed();
            }
        });
    }

    @Override
    public boolean canIgnoreValidation() {
        return true;
    }
}
