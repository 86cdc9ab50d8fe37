package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.sdk.common.AppConfig;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.AttributeNamespace;
import com.sdk.common.ui.AttributeStyler;
import com.sdk.common.ui.DrawableCache;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.FormControl;
import com.sdk.common.ui.resources.ResourceLoader;

import java.util.List;

/**
 * An image of a form. The image is named by the layout's image_external_vectorBG attribute, or by
 * the first option param's image, which wins; a name is a drawable of the form resources, else a
 * file in conffiles.
 */
public class DynamicImageView extends AppCompatImageView implements FormControl {

    private static final String VECTOR_IMAGE_ATTR = "image_external_vectorBG";

    protected String viewId;

    public DynamicImageView(Context context) {
        super(context);
    }

    public DynamicImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setId(String id) {
        this.viewId = id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option option) {
        String image = parser.getAttributeValue(AttributeNamespace.NAMESPACE, VECTOR_IMAGE_ATTR);
        List<Option.Params> params = option == null ? null : option.getParams();
        if (params != null && !params.isEmpty() && params.get(0).getImage() != null) {
            image = params.get(0).getImage();
        }
        loadImage(image);
        if (!AppConfig.isTap2Phone()) {
            AttributeStyler.applyViewAttributes(this, parser, getContext());
        }
    }

    /**
     * A null or empty name leaves the current image; a loaded image is cached by name.
     */
    public void loadImage(String name) {
        if (name == null || name.isEmpty()) {
            return;
        }
        Drawable drawable = DrawableCache.getInstance().getDrawable(name);
        if (drawable == null) {
            drawable = Utils.getCurrentDrawable(ResourceLoader.getInstance(getContext())
                    .getResources(ResourceLoader.ResourceType.DRAWABLE), name, "com.torrovik.svg_res");
            if (drawable == null) {
                drawable = Drawable.createFromPath(Utils.getResourcesPath(getContext(), name));
            }
            DrawableCache.getInstance().putDrawable(name, drawable);
        }
        setImageDrawable(drawable);
    }
}
