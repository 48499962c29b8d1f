package com.fennovan.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the app's assets, each loaded once, and a helper to put one on a view tree
 * (used for the FontAwesome icon glyphs).
 */
public class FontManager {

    private static final Map<String, Typeface> cache = new HashMap<>();

    public static synchronized Typeface getTypeface(Context context, String asset) {
        Typeface typeface = cache.get(asset);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), asset);
            cache.put(asset, typeface);
        }
        return typeface;
    }

    /**
     * Sets the typeface on a TextView (buttons included), or on every TextView inside a
     * ViewGroup.
     */
    public static void markAsIconContainer(View v, Typeface typeface) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                markAsIconContainer(vg.getChildAt(i), typeface);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeface);
        }
    }
}
