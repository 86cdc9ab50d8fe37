/*
 * Image button whose background, icon, height, click code and validation flag come from XML
 * attributes when parse is called. parse sets it up only for a null option or a BUTTON or STATIC
 * control type, and hides it otherwise. Setup reads the attribute names, loads drawables through a
 * shared name-keyed cache, installs handleClick as the click listener and applies a height from a
 * dimen resource. Touches swap in the selected drawables while pressed, a click with code "555"
 * flips a toggle, and each click reports a FormResult to the ControlAction.
 */
package com.torrovik.cardterminal.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.AttributeNamespace;
import com.sdk.common.ui.DrawableCache;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.ActionControl;
import com.sdk.common.ui.controls.FormControl;
import com.sdk.common.ui.controls.ControlAction;
import com.sdk.common.ui.resources.ResourceLoader;

public class DynamicImageButton extends AppCompatImageButton implements FormControl, ActionControl {

    /**
     * These attributes are read in AttributeNamespace.NAMESPACE, and their values are drawable
     * names resolved by loadDrawable.
     */
    private static final String ATTR_VECTOR_BG = "button_external_vectorBG";
    private static final String ATTR_SELECTED_VECTOR_BG = "button_external_selected_vectorBG";
    private static final String ATTR_VECTOR_ICON = "button_external_vectorIcon";
    private static final String ATTR_SELECTED_VECTOR_ICON = "button_external_selected_vectorIcon";

    private static final String ATTR_CAN_IGNORE_VALIDATION = "can_ignore_validation";
    private static final String ATTR_CLICK_CODE = "button_click_code";

    private static final String TYPE_STATIC = "STATIC";
    private static final String TYPE_BUTTON = "BUTTON";

    private final String tag = DynamicImageButton.class.getCanonicalName();
    private String backgroundName;
    private String iconName;
    private String selectedBackgroundName;
    private String selectedIconName;
    private Resources drawableResources = null;
    protected ControlAction action;
    private boolean ignoreValidation = false;
    private String clickCode;
    private boolean toggled = false;
    /**
     * Set on ACTION_DOWN so that an UP or CANCEL restores the normal drawables only after a press
     * this view saw.
     */
    private boolean pressed = false;
    protected String controlId;

    public DynamicImageButton(Context context) {
        super(context);
    }

    public DynamicImageButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public DynamicImageButton(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public void setId(String controlId) { this.controlId = controlId; }

    private void applyLayout(XmlResourceParser parser) {
        // Until this listener is installed, performClick handles clicks itself.
        this.setOnClickListener(this::handleClick);

        float height = readDimension(
                "dimen_heights",
                parser
        );

        // readDimension returns -1 when the attribute is absent, which leaves the existing height
        // in the layout params.
        if (height >= 0) {
            this.getLayoutParams().height = Math.round(height);
        }

    }

    private void setBackground(String backgroundName) {
        // A missing attribute leaves the current background as it is.
        if (backgroundName == null) {
            return;
        }
        var drawable = loadDrawable(backgroundName);
        setBackground(drawable);
    }

    private void setIcon(String iconName) {
        if (iconName == null) return;
        var drawable = loadDrawable(iconName);
        setImageDrawable(drawable);
    }

    private Drawable loadDrawable(String name) {
        // Drawables are cached by name alone in a shared cache, so after the first load of a name,
        // later lookups by any button take it from the cache instead of the resources.
        if (DrawableCache.getInstance().containsDrawable(name)) {
            return DrawableCache.getInstance().getDrawable(name);
        }

        var drawable = Utils.getCurrentDrawable(
                getDrawableResources(),
                name,
                "com.torrovik.svg_res"
        );

        DrawableCache.getInstance().putDrawable(
                name,
                drawable
        );

        return drawable;
    }

    private float readDimension(String attribute, XmlResourceParser parser) {
        String suffix = parser.getAttributeValue(
                AttributeNamespace.NAMESPACE,
                attribute
        );

        if (suffix != null) {
            Resources drawableResources = getDrawableResources();
            // The name is looked up as a dimen in "com.torrovik.svg_res". An unknown name gives id
            // 0, and getDimension then throws Resources.NotFoundException.
            int id = drawableResources.getIdentifier(
                    suffix,
                    "dimen",
                    "com.torrovik.svg_res"
            );
            return drawableResources.getDimension(id);
        }

        return -1;
    }

    private Resources getDrawableResources() {
        if (drawableResources == null) {
            // Fetched lazily once per button and reused by loadDrawable and readDimension.
            drawableResources = ResourceLoader.getInstance(this.getContext()).getResources
                    (
                            ResourceLoader.ResourceType.DRAWABLE
                    );
        }
        return drawableResources;
    }

    @Override
    public void setAction(ControlAction action) {
        this.action = action;
    }

    @Override
    public void parse(XmlResourceParser xmlParser, Option option) {
        // Any other control type leaves the button unconfigured and invisible, though it still
        // takes up layout space.
        if (option == null || TYPE_BUTTON.equals(option.getControlType()) || TYPE_STATIC.equals(option.getControlType())) {
            readAttributes(xmlParser);
            applyLayout(xmlParser);
        } else {
            this.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void readAttributes(XmlResourceParser parser){
        backgroundName = parser.getAttributeValue(AttributeNamespace.NAMESPACE, ATTR_VECTOR_BG);
        selectedBackgroundName = parser.getAttributeValue(AttributeNamespace.NAMESPACE, ATTR_SELECTED_VECTOR_BG);
        iconName = parser.getAttributeValue(AttributeNamespace.NAMESPACE, ATTR_VECTOR_ICON);
        selectedIconName = parser.getAttributeValue(AttributeNamespace.NAMESPACE, ATTR_SELECTED_VECTOR_ICON);
        // can_ignore_validation defaults to false when absent, and it is passed on in each
        // FormResult.
        ignoreValidation = parser.getAttributeBooleanValue(AttributeNamespace.NAMESPACE, ATTR_CAN_IGNORE_VALIDATION, false);
        clickCode = parser.getAttributeValue(AttributeNamespace.NAMESPACE, ATTR_CLICK_CODE);

        setBackground(backgroundName);
        setIcon(iconName);
    }

    protected void handleClick(View view) {

        String value = "";

        // Click code "555" makes the button a toggle
        if ("555".equals(clickCode)) {
            toggled = !toggled;
            value = String.valueOf(toggled);

            if (toggled) {
                setIcon(selectedIconName);
            } else {
                setIcon(iconName);
            }
        }

        // Without an action, the click only updates toggle state and icon.
        if ((action != null)) {
            FormResult formResult = new FormResult(
                    "",
                    value,
                    clickCode,
                    false,
                    canIgnoreValidation()
            );
            action.onResult(formResult);
        }
    }

    public boolean canIgnoreValidation() {
        return ignoreValidation;
    }

    public String getCode() {
        return clickCode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super runs first so the normal press and click handling still happens; the return values
        // below then replace its result.
        super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                // While held, the selected background and icon are shown; null names keep the
                // current drawables.
                setBackground(selectedBackgroundName);
                setIcon(selectedIconName);
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!pressed) return false;
                pressed = false;
                setBackground(backgroundName);
                setIcon(iconName);
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean performClick() {
        super.performClick();

        String value = "";

        // When handleClick is the click listener, super.performClick has already run it, so this
        // handling is skipped and the click is not reported twice; it applies only while no
        // listener is set.
        if ("555".equals(clickCode) && !hasOnClickListeners()) {
            toggled = !toggled;
            value = String.valueOf(toggled);

            if (toggled) {
                setIcon(selectedIconName);
            } else {
                setIcon(iconName);
            }
        }

        if ((action != null) && !hasOnClickListeners()) {
            Logger.instance().d(tag, "click view action, value=" + value);
            FormResult formResult = new FormResult(
                    "",
                    value,
                    clickCode,
                    false,
                    canIgnoreValidation()
            );
            action.onResult(formResult);
            // Returns true only when this method reported the result itself; otherwise it returns
            // false, even when super ran the listener.
            return true;
        } else {
            Logger.instance().d(tag, "click view");
            return false;
        }
    }
}
