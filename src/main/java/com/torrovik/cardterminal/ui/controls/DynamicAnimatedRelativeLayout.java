/*
 * A layout that animates by showing one listed child at a time. parse splits a semicolon-separated
 * list of layout names and starts a Timer that calls showFrame every 500 ms. showFrame posts
 * visibility changes to the main thread and advances a wrapping frame index. The timer is
 * cancelled when the views are removed or the layout is detached, and a new timer replaces the old
 * one on each parse.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.sdk.common.AppConfig;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.AttributeNamespace;
import com.sdk.common.ui.AttributeStyler;
import com.sdk.common.ui.controls.FormControl;
import com.sdk.common.ui.resources.ResourceLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DynamicAnimatedRelativeLayout extends RelativeLayout implements FormControl {

    private static final String ANIMATION_LIST_ATTR = "image_external_animationList";

    protected String elementId;
    /**
     * Shared between timer runs and read and advanced only on the timer thread, while view changes
     * happen on the main thread.
     */
    private int frameIndex = 0;
    private Timer animationTimer;

    public DynamicAnimatedRelativeLayout(Context context) {
        super(context);
    }

    public DynamicAnimatedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicAnimatedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Reads the frame name before advancing the index, so the posted runnable shows that frame
     * even if the index moves on first. A child is matched by the resource name of its id.
     * Children whose names are in the list are shown only when they match the current frame and
     * hidden otherwise. Children outside the list are left untouched.
     */
    private void showFrame(List<String> frames) {
        String drawableToShow = frames.get(this.frameIndex);

        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(() -> {
            for (int i = 0; i < this.getChildCount(); i++) {
                View v = this.getChildAt(i);
                int childId = v.getId();
                String layoutName = ResourceLoader.getInstance(this.getContext()).getResources(ResourceLoader.ResourceType.LAYOUT).getResourceName(childId);
                if (layoutName != null) {
                    if (frames.contains(layoutName)) {
                        if (layoutName.equals(drawableToShow)) {
                            v.setVisibility(View.VISIBLE);
                        } else {
                            v.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        // Wraps to zero after the last frame. With "a;b;c" the index runs 0, 1, 2, 0, so each
        // frame is visible for 500 ms and the cycle repeats every 1.5 s.
        this.frameIndex++;
        if (this.frameIndex == frames.size()) {
            this.frameIndex = 0;
        }
    }

    @Override
    public void setId(String id) {
        this.elementId = id;
    }

    @Override
    public void parse(XmlResourceParser parser, Option currentOption) {

        String buttonAnimationList = parser.getAttributeValue(AttributeNamespace.NAMESPACE, ANIMATION_LIST_ATTR);

        if (buttonAnimationList != null && !buttonAnimationList.isEmpty()) {

            String[] frameNames = buttonAnimationList.split(";");
            List<String> frames = new ArrayList<>();
            for (String frame : frameNames) {
                // The prefix turns the short names from the attribute into the form that
                // getResourceName returns for the children.
                frames.add(AttributeNamespace.RESOURCE_PREFIX + frame);
            }

            // A cancelled Timer cannot be rescheduled, so any earlier one is stopped and replaced
            // instead of reused.
            if (this.animationTimer != null) {
                this.animationTimer.cancel();
            }

            this.animationTimer = new Timer();

            this.animationTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    DynamicAnimatedRelativeLayout.this.showFrame(frames);
                }
            }, 0, 500);

            // Styling and animations apply only when the animation list is non-empty, and never in
            // Tap2Phone mode.
            if(!AppConfig.isTap2Phone()){
                AttributeStyler.applyViewAttributes(this, parser, this.getContext());
                AttributeStyler.applyAnimations(this, parser, this.getContext());
            }
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        if (this.animationTimer != null) {
            this.animationTimer.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.animationTimer != null) {
            this.animationTimer.cancel();
        }
    }
}
