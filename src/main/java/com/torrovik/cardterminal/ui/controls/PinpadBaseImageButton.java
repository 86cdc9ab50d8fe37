/*
 * Base for image pinpad buttons. It holds the PinpadButtonClickListener that the back, cancel and
 * OK subclasses call from their click handlers, plus an ImageLayoutListener notified after every
 * layout pass. The click interface has the same methods as PinpadBaseButton.ButtonCallback but is
 * a separate type.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

public abstract class PinpadBaseImageButton extends DynamicImageButton {
    protected PinpadButtonClickListener callback;
    private ImageLayoutListener layoutListener;

    public PinpadBaseImageButton(Context context) {
        super(context);
    }

    public PinpadBaseImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinpadBaseImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout finishes before the listener is called, so measured bounds are ready. It fires
        // again on every later layout.
        super.onLayout(changed, left, top, right, bottom);
        if (layoutListener != null) {
            layoutListener.onLayoutReady();
        }
    }

    public void setCallback(PinpadButtonClickListener callback) {
        this.callback = callback;
    }

    public void setLayoutListener(ImageLayoutListener listener) {
        this.layoutListener = listener;
    }

    public interface PinpadButtonClickListener {
        void onValueEntered(String value);

        void onBackPressed();

        void onClearPressed();

        void onOkPressed();

        void onCancelPressed();
    }

    public interface ImageLayoutListener {
        void onLayoutReady();
    }
}
