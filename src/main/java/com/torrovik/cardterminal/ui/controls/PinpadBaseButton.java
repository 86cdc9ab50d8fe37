/*
 * Base for text pinpad buttons. It holds the ButtonCallback that subclasses call from their click
 * handlers, plus a layout listener notified after every layout pass. That listener uses
 * PinpadBaseImageButton's ImageLayoutListener type, so one listener object can be registered on
 * both text and image pinpad buttons.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

public abstract class PinpadBaseButton extends DynamicButton {
    /**
     * Protected so subclass click handlers can call it. It may be null, which the numeric subclass
     * checks before calling.
     */
    protected ButtonCallback callback;
    private PinpadBaseImageButton.ImageLayoutListener layoutListener;

    public PinpadBaseButton(Context context) {
        super(context);
    }

    public PinpadBaseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadBaseButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The super call runs first, so the button's bounds are final when the listener is told.
        // There is no once-only flag, so every relayout notifies again.
        super.onLayout(changed, left, top, right, bottom);
        if (layoutListener != null) {
            layoutListener.onLayoutReady();
        }
    }

    public void setCallback(ButtonCallback callback) {
        this.callback = callback;
    }

    public void setLayoutListener(PinpadBaseImageButton.ImageLayoutListener listener) {
        this.layoutListener = listener;
    }

    public interface ButtonCallback {
        void onValueEntered(String value);

        void onBackPressed();

        void onClearPressed();

        void onOkPressed();

        void onCancelPressed();
    }

    public interface LayoutListener {
        void onLayoutReady();
    }
}
