/*
 * A form button built from XML layout attributes and an optional Option. parse() hides the view
 * when the option names a control type other than BUTTON or STATIC. Otherwise applyAttributes()
 * sets the normal and pressed backgrounds, the validation flag and the custom font, and then
 * applyOptions() sets the text and installs the click handler. The click handler reports a
 * FormResult to the ControlAction given through setAction(), and it reads viewId from setId().
 * Drawables and typefaces are shared across views through DrawableCache, keyed by their attribute
 * value.
 */
package com.torrovik.cardterminal.ui.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torrovik.common.utils.FilesUtils;
import com.sdk.common.AppConfig;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.AttributeNamespace;
import com.sdk.common.ui.AttributeStyler;
import com.sdk.common.ui.DrawableCache;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.ActionControl;
import com.sdk.common.ui.controls.FormControl;
import com.sdk.common.ui.controls.ControlAction;
import com.sdk.common.ui.resources.ResourceLoader;

import java.util.List;

/**
 * Represents a Button that may have as backgrounds either vector or
 * xml drawables.
 */

public class DynamicButton extends androidx.appcompat.widget.AppCompatButton implements FormControl, ActionControl {

    private static final String VECTOR_BG_ATTR = "button_external_vectorBG";
    private static final String SELECTED_VECTOR_BG_ATTR = "button_external_selected_vectorBG";
    private static final String CAN_IGNORE_VALIDATION_ATTR = "can_ignore_validation";
    private static final String BUTTON_CLICK_CODE_ATTR = "button_click_code";
    private static final String FORMATTED_TEXT_ATTR = "formatted_text";
    private static final String TEXT_FONT_CUSTOM_ATTR = "text_font_custom";
    /**
     * Sent as the result action when the view id contains MENU_ROOT_ID, for example any id such as
     * "menu_00_back".
     */
    public static final String GO_TO_MENU_ACTION = "GO_TO_MENU";
    public static final String MENU_ROOT_ID = "menu_00";
    /**
     * parse() accepts only these two control types; a null option is also accepted.
     */
    private static final String BUTTON_TYPE = "BUTTON";
    private static final String STATIC_TYPE = "STATIC";
    protected String viewId;
    protected ControlAction action;
    /**
     * Set by the first onLayout() call and never reset.
     */
    private boolean laidOut = false;
    /**
     * Loaded lazily by getDrawableResources() and reused for every background lookup of this view.
     */
    private Resources drawableResources = null;
    /**
     * Read from can_ignore_validation in applyAttributes(), defaulting to false, and copied into
     * every FormResult sent on click.
     */
    private boolean ignoreValidation = false;

    public DynamicButton(Context context) {
        super(context);
    }

    public DynamicButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void applyOptions(XmlResourceParser xmlResourceParser, Option option) {
        // Only the first parameter of the option is used; a null option, a null list or an empty
        // list leaves optionValue null.
        List<Option.Params> optionParams = option == null ? null : option.getParams();
        Option.Params optionValue = null;

        if (optionParams != null) {
            if (optionParams.size() > 0) {
                optionValue = optionParams.get(0);
            }
        }

        // The text is set up to three times and the last setText wins: first the translated layout
        // text, then a non-empty option value, then translated formatted_text.
        if (getText().length() != 0) {
            setText(Translator.getInstance().get(getText().toString()));
        }
        // Check for optional value to replace the button's text.
        if (optionValue != null && optionValue.getValue() != null && !optionValue.getValue().isEmpty()) {
            setText(optionValue.getValue());
        }
        final String uri = AttributeNamespace.NAMESPACE;
        // Read once during parsing and captured by the click listener; it is null when the
        // attribute is absent.
        final String buttonClickCodeValue = xmlResourceParser.getAttributeValue(uri, BUTTON_CLICK_CODE_ATTR);
        setOnClickListener(view -> {
            if (action != null) {
                // viewId comes from setId(), so setId() must be called before a click while an
                // action is set.
                if (viewId.contains(MENU_ROOT_ID)) {
                    action.onResult(new FormResult(GO_TO_MENU_ACTION, "", buttonClickCodeValue, false, ignoreValidation));
                } else {
                    action.onResult(new FormResult("", "", buttonClickCodeValue, false, ignoreValidation));
                }
            }
        });
        String formattedTextValue;
        if ((formattedTextValue = xmlResourceParser.getAttributeValue(uri, FORMATTED_TEXT_ATTR)) != null) {
            if (!formattedTextValue.isEmpty()) {
                // All-caps is turned off so that the HTML-formatted text keeps its own case.
                setAllCaps(false);
                String text;
                text = Translator.getInstance().get(formattedTextValue);
                setText(Html.fromHtml(text), BufferType.SPANNABLE);
            }
        }
        // Generic view and text styling is applied only when AppConfig.isTap2Phone() is false.
        if (!AppConfig.isTap2Phone()) {
            AttributeStyler.applyViewAttributes(this, xmlResourceParser, getContext());
            AttributeStyler.applyTextAttributes(this, xmlResourceParser, getContext());
        }
    }

    /**
     * On a cache hit the cached typeface is used. Otherwise the font file is loaded from the
     * "conffiles" directory and cached under its name, and it is applied only when non-null. In
     * both cases the current typeface style is kept.
     */
    private void setFont(XmlResourceParser xml) {
        if (xml != null) {
            final String uri = AttributeNamespace.NAMESPACE;
            String font = xml.getAttributeValue(uri, TEXT_FONT_CUSTOM_ATTR);
            if(font != null && !font.isEmpty()) {
                if (DrawableCache.getInstance().containsTypeface(font)) {
                    setTypeface(DrawableCache.getInstance().getTypeface(font), getTypeface().getStyle());
                } else {
                    Typeface typeface = Typeface.createFromFile(FilesUtils.getFile(getContext(), "conffiles", font));
                    DrawableCache.getInstance().putTypeface(font, typeface);
                    if(typeface != null) {
                        setTypeface(typeface, getTypeface().getStyle());
                    }
                }
            }
        }
    }

    /**
     * Overloads View.setBackground(Drawable) with a drawable name. A null name leaves the current
     * background unchanged, and the first lookup of a name stores the drawable in the shared
     * cache.
     */
    private void setBackground(String vectorBG) {
        if(vectorBG == null) { return; }
        Drawable currentDrawable;
        if(DrawableCache.getInstance().containsDrawable(vectorBG)) {
            currentDrawable = DrawableCache.getInstance().getDrawable(vectorBG);
        } else {
            currentDrawable = Utils.getCurrentDrawable(getDrawableResources(), vectorBG, "com.torrovik.svg_res");
            DrawableCache.getInstance().putDrawable(vectorBG, currentDrawable);
        }
        setBackground(currentDrawable);
    }

    private Resources getDrawableResources() {
        // Resolved from ResourceLoader once per view, on the first background lookup.
        if(drawableResources == null) {
            drawableResources = ResourceLoader.getInstance(getContext()).getResources(ResourceLoader.ResourceType.DRAWABLE);
        }
        return drawableResources;
    }


    @Override
    public void setAction(ControlAction action) {
        this.action = action;
    }

    @Override
    public void setId(String id) {
        this.viewId = id;
    }

    @Override
    public void parse(XmlResourceParser xmlResourceParser, Option option) {
        // A non-matching option hides the view with INVISIBLE, so it still takes space in the
        // layout, and no attributes, text or listeners are applied.
        if(option != null && !BUTTON_TYPE.equals(option.getControlType()) && !STATIC_TYPE.equals(option.getControlType())) {
            setVisibility(INVISIBLE);
            return;
        }
        // Attributes are applied before options, so the background, touch listener and font are
        // set before the text and click handling.
        applyAttributes(xmlResourceParser);
        applyOptions(xmlResourceParser, option);
    }

    @SuppressLint("ClickableViewAccessibility")
    protected void applyAttributes(XmlResourceParser xml) {
        final String uri = AttributeNamespace.NAMESPACE;
        String backgroundVector = xml.getAttributeValue(uri, VECTOR_BG_ATTR);
        String selectedBackgroundVector = xml.getAttributeValue(uri, SELECTED_VECTOR_BG_ATTR);
        ignoreValidation = xml.getAttributeBooleanValue(uri, CAN_IGNORE_VALIDATION_ATTR, false);
        setBackground(backgroundVector);
        // Swaps to the selected background on press and back on release or cancel. A missing
        // selected attribute gives null, so the background stays the same on press.
        setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setBackground(selectedBackgroundVector);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setBackground(backgroundVector);
                    break;
            }
            // Returning false leaves the event unconsumed, so the normal click handling and the
            // click listener still run.
            return false;
        });
        setFont(xml);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        laidOut = true;
    }

    /**
     * @return true if the view has been laid out at least once
     */
    public boolean hasBeenLaidOut() {
        return laidOut;
    }
}
