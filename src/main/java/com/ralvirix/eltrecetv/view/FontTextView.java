/*
 * Reads the "font" attribute while the view is built and applies the typeface FontManager returns
 * for that name. When the attribute is absent, it falls back to DejaVuSans.ttf.
 */
package com.ralvirix.eltrecetv.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralvirix.eltrecetv.R;
import com.ralvirix.eltrecetv.util.FontManager;

/**
 * A TextView in the font its "font" attribute names (a file under assets/fonts).
 */
public class FontTextView extends TextView {
    private static final String DEFAULT_FONT = "DejaVuSans.ttf";

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontTextView);
        String font = a.getString(R.styleable.FontTextView_font);
        // The string has already been copied out, so the TypedArray can be recycled before the
        // font lookup.
        a.recycle();
        Typeface typeface = FontManager.get(context, font == null ? DEFAULT_FONT : font);
        // If no typeface comes back, the TextView keeps its default one.
        if (typeface != null) {
            setTypeface(typeface);
        }
    }
}
