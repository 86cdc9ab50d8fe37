/*
 * A text pinpad button whose click, after parse, sends its own label to the ButtonCallback as the
 * entered value.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.sdk.common.entities.Option;

public class PinpadNumericDynamicButton extends PinpadBaseButton {

    public PinpadNumericDynamicButton(Context context) {
        super(context);
    }

    public PinpadNumericDynamicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadNumericDynamicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void parse(XmlResourceParser parser, Option option) {
        super.parse(parser, option);
        setOnClickListener(view -> {
            if (super.callback != null) {
                // The label is read at click time, so a key showing "7" enters "7", and a
                // multi-character label is sent as one value.
                super.callback.onValueEntered(getText().toString());
            }
        });
    }
}
