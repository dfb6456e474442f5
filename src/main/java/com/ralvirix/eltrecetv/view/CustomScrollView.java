/*
 * Extends ScrollView to pass each new vertical scroll offset to a single listener, which
 * setOnScrollChangedListener replaces and which may be null.
 */
package com.ralvirix.eltrecetv.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its vertical offset to a listener.
 */
public class CustomScrollView extends ScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(int t);
    }

    private OnScrollChangedListener mOnScrollChangedListener;

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        mOnScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass runs first so scroll state is updated before the listener sees it. Only
        // t, the new top offset, is forwarded; the horizontal and old values are dropped.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollChangedListener != null) {
            mOnScrollChangedListener.onScrollChanged(t);
        }
    }
}
