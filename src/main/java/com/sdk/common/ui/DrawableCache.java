/*
 * Process-wide cache of form resources in three thread-safe maps, one for each kind. Callers check
 * with a contains method, read with get and store what they load with put.
 */
package com.sdk.common.ui;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Drawables, typefaces and bitmaps of the forms by name, so each is loaded once; cleared when
 * the resources or the locale change.
 */
public class DrawableCache {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final DrawableCache instance = new DrawableCache();

    public static DrawableCache getInstance() {
        return instance;
    }

    // ConcurrentHashMap takes no null values: a name that resolved to nothing is not cached.
    private final ConcurrentHashMap<String, Drawable> drawables = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Typeface> typefaces = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Bitmap> bitmaps = new ConcurrentHashMap<>();

    public boolean containsDrawable(String name) {
        // The null check comes first because ConcurrentHashMap.containsKey throws
        // NullPointerException for a null key.
        return name != null && drawables.containsKey(name);
    }

    public Drawable getDrawable(String name) {
        // Returns null for a name not cached; the name itself must not be null.
        return drawables.get(name);
    }

    public void putDrawable(String name, Drawable drawable) {
        // Null names are skipped as well as null values, and a second put under one name replaces
        // the first entry.
        if (name != null && drawable != null) {
            drawables.put(name, drawable);
        }
    }

    public boolean containsTypeface(String name) {
        return name != null && typefaces.containsKey(name);
    }

    public Typeface getTypeface(String name) {
        return typefaces.get(name);
    }

    public void putTypeface(String name, Typeface typeface) {
        if (name != null && typeface != null) {
            typefaces.put(name, typeface);
        }
    }

    public boolean containsBitmap(String name) {
        return name != null && bitmaps.containsKey(name);
    }

    public Bitmap getBitmap(String name) {
        return bitmaps.get(name);
    }

    public void putBitmap(String name, Bitmap bitmap) {
        if (name != null && bitmap != null) {
            bitmaps.put(name, bitmap);
        }
    }

    /**
     * Empties all three maps; after this every contains call returns false until put stores the
     * name again.
     */
    public void clear() {
        drawables.clear();
        typefaces.clear();
        bitmaps.clear();
    }
}
