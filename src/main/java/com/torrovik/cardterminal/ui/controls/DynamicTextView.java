/*
 * Builds a form text in parse() from layout XML and option data. Each source that is present
 * overwrites the text set before it, and a custom font from the config folder is applied next.
 * Layout styling attributes come last unless AppConfig.isTap2Phone() is true. Loaded fonts are
 * shared between views through DrawableCache, keyed by the attribute's file name.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.text.Html;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.torrovik.common.utils.FilesUtils;
import com.sdk.common.AppConfig;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.AttributeNamespace;
import com.sdk.common.ui.AttributeStyler;
import com.sdk.common.ui.DrawableCache;
import com.sdk.common.ui.controls.FormControl;

import java.util.List;

/**
 * A text of a form. Text precedence, lowest to highest: the translated layout text, the
 * translated formatted_text HTML, then the first option param value.
 */
public class DynamicTextView extends AppCompatTextView implements FormControl {
    /**
     * Both attribute names are looked up in AttributeNamespace.NAMESPACE, not the android
     * namespace.
     */
    private static final String FORMATTED_TEXT_ATTR = "formatted_text";
    private static final String TEXT_FONT_CUSTOM_ATTR = "text_font_custom";

    protected String viewId;

    public DynamicTextView(Context context) {
        super(context);
    }

    public DynamicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setId(String id) {
        this.viewId = id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option option) {
        // The layout's text is used as a Translator key and replaced by its translation; an empty
        // text is skipped.
        if (getText().length() != 0) {
            setText(Translator.getInstance().get(getText().toString()));
        }
        String formattedText = parser.getAttributeValue(AttributeNamespace.NAMESPACE, FORMATTED_TEXT_ATTR);
        if (formattedText != null && !formattedText.isEmpty()) {
            // The translation, not the key, is parsed as HTML, so markup in the translated string
            // is rendered; SPANNABLE stores the result as a Spannable.
            setText(Html.fromHtml(Translator.getInstance().get(formattedText)), BufferType.SPANNABLE);
        }
        List<Option.Params> params = option == null ? null : option.getParams();
        if (params != null && !params.isEmpty() && params.get(0).getValue() != null) {
            // An option value is shown as given, with no translation or HTML, and wins over both
            // layout texts.
            setText(params.get(0).getValue());
        }
        // The font is applied on every platform setting; only the styler calls below depend on
        // isTap2Phone.
        setFont(parser);
        if (!AppConfig.isTap2Phone()) {
            AttributeStyler.applyViewAttributes(this, parser, getContext());
            AttributeStyler.applyTextAttributes(this, parser, getContext());
        }
    }

    /**
     * A missing or empty font attribute keeps the current font; a loaded font is cached by name.
     */
    public void setFont(XmlResourceParser parser) {
        if (parser == null) {
            return;
        }
        String font = parser.getAttributeValue(AttributeNamespace.NAMESPACE, TEXT_FONT_CUSTOM_ATTR);
        if (font == null || font.isEmpty()) {
            return;
        }
        // A cache hit skips the file; on a miss the font is loaded from conffiles/<name> under the
        // files folder and stored for the next view that names it.
        Typeface typeface = DrawableCache.getInstance().getTypeface(font);
        if (typeface == null) {
            typeface = Typeface.createFromFile(FilesUtils.getFile(getContext(), "conffiles", font));
            DrawableCache.getInstance().putTypeface(font, typeface);
        }
        // Keeps the view's current style (bold, italic), or NORMAL when it has no typeface yet;
        // this setTypeface overload fakes bold or italic when the font lacks them.
        setTypeface(typeface, getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
    }
}
