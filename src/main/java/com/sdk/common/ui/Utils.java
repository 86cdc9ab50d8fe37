package com.sdk.common.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;

/**
 * Looks up the forms' layouts and drawables by name, and the files they name in conffiles.
 */
public final class Utils {
    private static final String TAG = "ui.Utils";

    private Utils() {
    }

    /**
     * Inflates the named layout of the package, or returns null when there is none.
     */
    public static View getCurrentView(Resources resources, String layoutName, String packageName, Context context) {
        int id = resources.getIdentifier(layoutName, "layout", packageName);
        if (id == 0) {
            Logger.instance().w(TAG, "No layout " + layoutName);
            return null;
        }
        XmlResourceParser parser = resources.getLayout(id);
        try {
            return LayoutInflater.from(context).inflate(parser, null, false);
        } finally {
            parser.close();
        }
    }

    /**
     * The named drawable of the package, or null when there is none.
     */
    public static Drawable getCurrentDrawable(Resources resources, String name, String packageName) {
        int id = name == null ? 0 : resources.getIdentifier(name, "drawable", packageName);
        if (id == 0 && name != null) {
            // the forms' drawables are the app's own resources
            id = resources.getIdentifier(name, "drawable", "com.torrovik.cardterminal");
        }
        if (id == 0) {
            return null;
        }
        return ResourcesCompat.getDrawable(resources, id, null);
    }

    /**
     * Path of a file (image, font) the forms name in conffiles.
     */
    public static String getResourcesPath(Context context, String name) {
        return FilesUtils.getFile(context, "conffiles", name).getAbsolutePath();
    }
}
