/*
 * A pinpad image button that, after parse, reports each click to the listener as an OK press.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.sdk.common.entities.Option;

public class PinpadSuccessDynamicButton extends PinpadBaseImageButton {
    public PinpadSuccessDynamicButton(Context context) {
        super(context);
    }

    public PinpadSuccessDynamicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadSuccessDynamicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void parse(XmlResourceParser parser, Option option) {
        super.parse(parser, option);
        // A view keeps only one click listener, so calling parse again replaces this handler
        // rather than adding another. A null listener makes the click a no-op.
        setOnClickListener(view -> {
            if (super.callback != null) {
                super.callback.onOkPressed();
            }
        });
    }
}
