/*
 * An image button built from layout XML that swaps between normal and selected artwork while
 * pressed and forwards clicks to the payment logic. parse stores four image names from custom
 * attributes and shows the normal pair. One name is a bitmap file set as the image, and the other
 * is a vector drawable set as the background. onTouchEvent shows the selected pair on press and
 * restores the normal pair on release or cancel. Both loaders go through the shared DrawableCache,
 * so each name is decoded only on its first use.
 */
package com.torrovik.cardterminal.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

import com.sdk.common.entities.Option;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.ui.AttributeNamespace;
import com.sdk.common.ui.DrawableCache;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.FormControl;
import com.sdk.common.ui.resources.ResourceLoader;

public class ActionbarMenuButton extends AppCompatImageButton implements FormControl {

    private static final String CUSTOM_BG_ATTR = "ab_button_external_customBG";
    private static final String SELECTED_CUSTOM_BG_ATTR = "ab_button_external_selected_customBG";
    private static final String VECTOR_BG_ATTR = "ab_button_external_vectorBG";
    private static final String SELECTED_VECTOR_BG_ATTR = "ab_button_external_selected_vectorBG";

    private static final String CAN_IGNORE_VALIDATION_ATTR = "can_ignore_validation";
    private boolean canIgnoreValidation = false;

    protected String elementId;

    private String customBgImage;
    private String selectedCustomBgImage;
    private String vectorBgImage;
    private String selectedVectorBgImage;

    /**
     * Set on ACTION_DOWN and cleared on release, so the normal images are restored only for a
     * gesture that began on this view.
     */
    private boolean pressed = false;

    public ActionbarMenuButton(Context context) {
        super(context);
    }

    public ActionbarMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionbarMenuButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Loads the named bitmap file from the resources path, caching the decoded result under the
     * name, and sets it as the image. A null name leaves the current image in place, so a missing
     * selected image keeps the normal one showing while pressed.
     */
    private void setImageBitmap(String imageName) {
        if (imageName != null) {

            Bitmap image;

            if (DrawableCache.getInstance().containsBitmap(imageName)) {
                image = DrawableCache.getInstance().getBitmap(imageName);
            } else {
                image = BitmapFactory.decodeFile(Utils.getResourcesPath(this.getContext(), imageName));
                DrawableCache.getInstance().putBitmap(imageName, image);
            }

            this.setImageBitmap(image);
        }
    }

    /**
     * Same caching pattern as the bitmap loader, but the drawable comes from the DRAWABLE
     * resources of the "com.torrovik.svg_res" package and becomes the view background, not its
     * image.
     */
    private void setImageBitmapXml(String imageName){
        if (imageName != null) {

            Drawable image;

            if (DrawableCache.getInstance().containsDrawable(imageName)) {
                image = DrawableCache.getInstance().getDrawable(imageName);
            } else {
                image = Utils.getCurrentDrawable(ResourceLoader.getInstance(this.getContext())
                        .getResources(ResourceLoader.ResourceType.DRAWABLE),
                        imageName, "com.torrovik.svg_res");
                DrawableCache.getInstance().putDrawable(imageName, image);
            }

            this.setBackground(image);
        }
    }

    @Override
    public void setId(String id) {
        this.elementId = id;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void parse(XmlResourceParser parser, Option customOption) {

        this.customBgImage = parser.getAttributeValue(AttributeNamespace.NAMESPACE, CUSTOM_BG_ATTR);

        this.selectedCustomBgImage = parser.getAttributeValue(AttributeNamespace.NAMESPACE, SELECTED_CUSTOM_BG_ATTR);

        this.vectorBgImage = parser.getAttributeValue(AttributeNamespace.NAMESPACE, VECTOR_BG_ATTR);

        this.selectedVectorBgImage = parser.getAttributeValue(AttributeNamespace.NAMESPACE, SELECTED_VECTOR_BG_ATTR);

        this.canIgnoreValidation = parser.getAttributeBooleanValue(AttributeNamespace.NAMESPACE,
                CAN_IGNORE_VALIDATION_ATTR, false);

        // Clearing both first means a re-parse with a missing attribute leaves that slot empty
        // instead of keeping an earlier layout's artwork.
        this.setImageDrawable(null);
        this.setBackground(null);

        this.setImageBitmap(customBgImage);
        this.setImageBitmapXml(vectorBgImage);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super runs first so the base class still tracks the press and calls performClick on
        // release.
        super.onTouchEvent(event);
        switch(event.getAction()){
        case MotionEvent.ACTION_DOWN:
            this.pressed = true;
            this.setImageBitmap(this.selectedCustomBgImage);
            this.setImageBitmapXml(this.selectedVectorBgImage);
            // Returning true on down is what makes the view receive the later up or cancel that
            // restores the images.
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Normal images are restored only if this view saw the down. An up or cancel without
            // it falls through and returns false.
            if(this.pressed) {
                this.pressed = false;
                this.setImageBitmap(this.customBgImage);
                this.setImageBitmapXml(this.vectorBgImage);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Every click, whatever the layout, is routed to the terminal fragment logic's
        // onClickSandwich after the base click handling.
        StateRouter.getInstance().getPaymentLogic().getTerminalFragmentLogic().onClickSandwich();
        return true;
    }

    /**
     * Comes from the can_ignore_validation attribute and stays false when the attribute is absent.
     */
    public boolean getCanIgnoreValidation(){
        return this.canIgnoreValidation;
    }

}
