/*
 * Each apply method reads from the parser's current element, so it must be called while the parser
 * sits on the control's start tag. applyViewAttributes and applyAnimations take any View; the
 * other two need a TextView. The context parameters are not read.
 */
package com.sdk.common.ui;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.torrovik.utils.logger.Logger;

/**
 * Applies the style attributes a form layout gives a control in AttributeNamespace.NAMESPACE
 * (colours as #RRGGBB or #AARRGGBB, sizes in sp, durations in ms). An attribute that is absent
 * leaves the view as inflated; a value that does not parse is logged and skipped.
 */
public final class AttributeStyler {
    private static final String TAG = "AttributeStyler";

    public static final String BACKGROUND_COLOR = "background_color";
    public static final String TEXT_COLOR = "text_color";
    public static final String TEXT_SIZE = "text_size";
    public static final String HINT = "hint";
    public static final String HINT_COLOR = "hint_color";
    public static final String FADE_IN = "fade_in";

    private AttributeStyler() {
    }

    public static void applyViewAttributes(View view, XmlResourceParser parser, Context context) {
        // An absent or unparseable colour leaves the inflated background in place.
        Integer color = color(parser, BACKGROUND_COLOR);
        if (color != null) {
            view.setBackgroundColor(color);
        }
    }

    public static void applyTextAttributes(TextView view, XmlResourceParser parser, Context context) {
        Integer color = color(parser, TEXT_COLOR);
        if (color != null) {
            view.setTextColor(color);
        }
        String size = parser.getAttributeValue(AttributeNamespace.NAMESPACE, TEXT_SIZE);
        if (size != null) {
            try {
                // The value must be a bare number: "18" gives 18 sp, while "18sp" fails to parse
                // and is only logged.
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, Float.parseFloat(size));
            } catch (NumberFormatException e) {
                Logger.instance().w(TAG, "Bad " + TEXT_SIZE + ": " + size);
            }
        }
    }

    public static void applyEditableAttributes(TextView view, XmlResourceParser parser, Context context) {
        String hint = parser.getAttributeValue(AttributeNamespace.NAMESPACE, HINT);
        if (hint != null) {
            // The attribute value is passed to Translator as a key, and the text it returns
            // becomes the hint.
            view.setHint(com.sdk.common.Translator.getInstance().get(hint));
        }
        Integer color = color(parser, HINT_COLOR);
        if (color != null) {
            view.setHintTextColor(color);
        }
    }

    /**
     * fade_in: the view fades in over that many milliseconds when shown.
     */
    public static void applyAnimations(View view, XmlResourceParser parser, Context context) {
        String fade = parser.getAttributeValue(AttributeNamespace.NAMESPACE, FADE_IN);
        if (fade != null) {
            try {
                // Alpha runs from fully transparent to opaque; "300" gives a 300 ms fade, started
                // as soon as the attribute is applied.
                Animation animation = new AlphaAnimation(0f, 1f);
                animation.setDuration(Long.parseLong(fade));
                view.startAnimation(animation);
            } catch (NumberFormatException e) {
                Logger.instance().w(TAG, "Bad " + FADE_IN + ": " + fade);
            }
        }
    }

    private static Integer color(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(AttributeNamespace.NAMESPACE, name);
        if (value == null) {
            return null;
        }
        try {
            // Color.parseColor takes #RRGGBB, #AARRGGBB and a set of colour names, so "#FF0000"
            // gives opaque red; anything else throws IllegalArgumentException, which ends here as
            // a logged warning and null.
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            Logger.instance().w(TAG, "Bad " + name + ": " + value);
            return null;
        }
    }
}
