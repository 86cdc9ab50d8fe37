/*
 * A Lottie view that plays a named animation file in an endless loop. parse reads the file name
 * from a custom attribute. When the name is present, it loads the file as UTF-8 JSON and starts
 * playback. A null or empty name leaves the view as it was.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.animation.Animation;

import com.airbnb.lottie.LottieAnimationView;
import com.torrovik.common.utils.FilesUtils;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.AttributeNamespace;
import com.sdk.common.ui.controls.FormControl;

import java.nio.charset.StandardCharsets;

public class DynamicAnimatedView extends LottieAnimationView implements FormControl {

    private static final String ANIMATION_NAME_ATTR = "animation_name";

    protected String elementId;

    public DynamicAnimatedView(Context context) {
        super(context);
    }

    public DynamicAnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicAnimatedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reads the whole file into memory and passes the JSON to Lottie with a null cache key. The
     * INFINITE repeat count makes the animation loop until it is stopped.
     */
    private void playAnimationFromFile(String fileName) {
        String json = new String(FilesUtils.readBytesFromFile(this.getContext(),  fileName), StandardCharsets.UTF_8);

        this.setAnimationFromJson(json, null);
        this.setRepeatCount(Animation.INFINITE);
        this.playAnimation();
    }

    @Override
    public void setId(String id) {
        this.elementId = id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option currentOption) {

        String animationName = parser.getAttributeValue(AttributeNamespace.NAMESPACE, ANIMATION_NAME_ATTR);

        if (animationName != null && !animationName.isEmpty()) {
            this.playAnimationFromFile(animationName);
        }
    }
}
