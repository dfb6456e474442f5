/*
 * Loads typefaces from the assets fonts folder and caches them by file name, so each font is
 * created once and reused.
 */
package com.ralvirix.eltrecetv.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.Hashtable;

public class FontManager {
    private static final String TAG = "FontManager";

    private static final Hashtable<String, Typeface> fontCache = new Hashtable<>();

    public static Typeface get(Context ctx, String name) {
        if (!TextUtils.isEmpty(name)) {
            try {
                // Locking makes the check and put atomic, so two threads can't both create the
                // same font.
                synchronized (fontCache) {
                    if (!fontCache.containsKey(name)) {
                        Typeface typeface = Typeface.createFromAsset(ctx.getAssets(), String.format("fonts/%s", name));
                        fontCache.put(name, typeface);
                    }

                    return fontCache.get(name);
                }
            } catch (Exception e)
            {
                // A failed load is not cached and returns null, as an empty or null name does; the
                // next call tries again.
                Logger.error(TAG, "Error creating font " + name, e, true);
            }
        }

        return null;
    }
}
