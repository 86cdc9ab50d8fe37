package com.sdk.common.ui.resources;

import android.content.Context;
import android.content.res.Resources;

import com.torrovik.utils.logger.Logger;

/**
 * The resources the forms are built from: the layouts (layout_<formId>) and the drawables. They
 * are the app's own resources; reload drops them so the next use reads them afresh.
 */
public class ResourceLoader {
    private static final String TAG = "ResourceLoader";
    private static ResourceLoader instance;

    public enum ResourceType {
        LAYOUT,
        DRAWABLE
    }

    public static synchronized ResourceLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ResourceLoader(context.getApplicationContext());
        }
        return instance;
    }

    private final Context context;
    private volatile Resources resources;

    private ResourceLoader(Context context) {
        this.context = context;
    }

    public Resources getResources(ResourceType type) {
        Resources res = resources;
        if (res == null) {
            load();
            res = resources;
        }
        return res;
    }

    public synchronized void load() {
        if (resources == null) {
            resources = context.getResources();
            Logger.instance().d(TAG, "Form resources loaded");
        }
    }

    public synchronized void clear() {
        resources = null;
    }

    public void reload() {
        clear();
        load();
    }
}
